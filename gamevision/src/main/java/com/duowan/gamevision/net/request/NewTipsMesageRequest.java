package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.NewTipsMessage;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONObject;

/**
 * Asks for the signed-in member's new comment and fan tips since the last time.
 */
public class NewTipsMesageRequest extends BasicRequest<NewTipsMessage> {

	public NewTipsMesageRequest(String url, Listener<NewTipsMessage> listener) {
		super(url, listener);
	}

	@Override
	protected NewTipsMessage parse(Respond respond) {
		JSONObject data = (JSONObject) respond.getData();
		return new NewTipsMessage(data.optString("commentInfo"), data.optString("focusInfo"));
	}
}
