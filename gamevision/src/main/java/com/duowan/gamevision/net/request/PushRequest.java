package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the push list.
 */
public class PushRequest extends BasicRequest<PushList> {

	public PushRequest(String url, Listener<PushList> listener) {
		super(url, listener);
	}

	@Override
	protected PushList parse(Respond respond) throws JSONException {
		JSONArray array = ((JSONObject) respond.getData()).getJSONArray("messages");
		PushItem[] items = new PushItem[array.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new PushItem(array.getJSONObject(i));
		}
		return new PushList(items);
	}
}
