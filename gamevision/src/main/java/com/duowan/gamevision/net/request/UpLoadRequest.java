package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * A portal call of the upload: storage credentials, notice of an uploaded video.
 */
public class UpLoadRequest extends BasicRequest<Respond> {

	public UpLoadRequest(String url, Listener<Respond> listener) {
		super(url, listener);
	}
}
