package com.duowan.gamevision.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member as the backend sends it: {"memberId":12,"nickname":..,"photo":..,"location":..,"isAnchor":0}.
 */
public class Member {
	private long memberId;
	private String nickname;
	private String photo;
	private String location;
	private int isAnchor;

	public static Member fromJson(JSONObject json) {
		Member m = new Member();
		m.memberId = json.optLong("memberId");
		m.nickname = str(json, "nickname");
		m.photo = str(json, "photo");
		m.location = str(json, "location");
		m.isAnchor = json.optInt("isAnchor");
		return m;
	}

	private static String str(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("memberId", memberId).put("nickname", nickname).put("photo", photo)
					.put("location", location).put("isAnchor", isAnchor);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getMemberId() {
		return memberId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}

	public String getLocation() {
		return location;
	}

	public int getIsAnchor() {
		return isAnchor;
	}
}
