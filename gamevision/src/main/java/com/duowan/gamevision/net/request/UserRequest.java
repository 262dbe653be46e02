package com.duowan.gamevision.net.request;

import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's info (user/getUserInfo.do), or the signed-in member's after changing it (a POST to
 * user/updateUserInfo.do).
 */
public class UserRequest extends BasicRequest<Member> {

	public UserRequest(String url, Listener<Member> listener) {
		super(url, listener);
	}

	public UserRequest(String url, RequestParameters params, Listener<Member> listener) {
		super(url, params, listener);
	}

	@Override
	protected Member parse(Respond respond) throws JSONException {
		return Member.fromJson((JSONObject) respond.getData());
	}
}
