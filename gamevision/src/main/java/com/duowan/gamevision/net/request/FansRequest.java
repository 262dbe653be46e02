package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.GameFriendInfo;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the members a member follows or of their fans (focus/getStar.do, focus/getFans.do).
 */
public class FansRequest extends BasicRequest<List<GameFriendInfo>> {

	public FansRequest(String url, Listener<List<GameFriendInfo>> listener) {
		super(url, listener);
	}

	@Override
	protected List<GameFriendInfo> parse(Respond respond) throws JSONException {
		JSONArray a = (JSONArray) respond.getData();
		List<GameFriendInfo> list = new ArrayList<GameFriendInfo>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			list.add(new GameFriendInfo(o.getString("memberId"), o.optString("nickname"), o.optString("photo")));
		}
		return list;
	}
}
