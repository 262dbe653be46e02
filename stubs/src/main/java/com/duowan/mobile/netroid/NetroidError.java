// Stand-in for the maker's Netroid HTTP library: a failed request, with the server's answer when there was one.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {
	/** The answer that failed, or null when none came (no connection, timeout). */
	public final NetworkResponse networkResponse;

	public NetroidError(NetworkResponse response) {
		this("HTTP " + response.statusCode, response);
	}

	public NetroidError(String message, NetworkResponse response) {
		super(message);
		networkResponse = response;
	}

	public NetroidError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
