// Stand-in for the maker's Netroid HTTP library: a server's raw answer.
package com.duowan.mobile.netroid;

import java.util.List;
import java.util.Map;

public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;
	public final Map<String, List<String>> headers;

	public NetworkResponse(int statusCode, byte[] data, Map<String, List<String>> headers) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
	}
}
