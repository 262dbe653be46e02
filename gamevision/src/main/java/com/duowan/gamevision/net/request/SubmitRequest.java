package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * A GET whose answer is only its envelope (play counts, deletions).
 */
public class SubmitRequest extends BasicRequest<Respond> {

	public SubmitRequest(String url, Listener<Respond> listener) {
		super(url, listener);
	}
}
