// Stand-in for the maker's Netroid HTTP library: a request's callbacks, all called on the main thread.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

	/** Before the request is run. */
	public void onPreExecute() {
	}

	/** After onSuccess, onError or onCancel. */
	public void onFinish() {
	}

	public abstract void onSuccess(T response);

	public void onError(NetroidError error) {
	}

	public void onCancel() {
	}
}
