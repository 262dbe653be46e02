package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.UserListenInfo;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's follow and fan counts and the signed-in user's relation to them (focus/getFocusCount.do).
 */
public class UserListenNumRequest extends BasicRequest<UserListenInfo> {

	public UserListenNumRequest(String url, Listener<UserListenInfo> listener) {
		super(url, listener);
	}

	@Override
	protected UserListenInfo parse(Respond respond) throws JSONException {
		JSONObject o = (JSONObject) respond.getData();
		return new UserListenInfo(o.optInt("starCount"), o.optInt("fansCount"), o.optInt("focusRel"));
	}
}
