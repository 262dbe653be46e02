package com.duowan.gamevision.net.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;

/**
 * A request to the cloud storage, whose answer is plain: any 2xx is a success.
 */
public class CloudRequest extends BasicRequest<String> {
	private byte[] mBody;

	public CloudRequest(String url, Listener<String> listener, byte[] body, int method) {
		super(method, url, listener);
		mBody = body;
	}

	@Override
	public byte[] getBody() {
		return mBody;
	}

	@Override
	protected String parseNetworkResponse(NetworkResponse response) {
		return new String(response.data);
	}
}
