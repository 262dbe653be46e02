package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * A GET whose answer is only its envelope (the settings' logout notice): a SubmitRequest.
 */
public class CommenRequest extends SubmitRequest {

	public CommenRequest(String url, Listener<Respond> listener) {
		super(url, listener);
	}
}
