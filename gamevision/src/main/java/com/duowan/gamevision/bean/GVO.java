/*
 * Holds one video record from the backend and builds it from JSON. The single-object fromJson
 * copies each field with opt* reads, so absent keys come out as 0 or empty strings; the array
 * overload calls it once per element. Only commentCount has a setter; every other field is fixed
 * once fromJson has filled it.
 */
package com.duowan.gamevision.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A video as the backend sends it: {"videoRecId":3,"memberId":12,"nickname":..,"photo":..,"gameName":..,
 * "title":..,"firstFrame":..,"mp4":..,"m3u8":..,"commentCount":2,"verifyState":1,"pubTime":1700300000000}.
 */
public class GVO {
	private int videoRecId;
	private long memberId;
	private String nickname;
	private String photo;
	private String gameName;
	private String title;
	private String firstFrame;
	private String mp4;
	private String m3u8;
	private int commentCount;
	private int verifyState;
	/**
	 * Read with optLong so millisecond timestamps beyond int range are kept whole.
	 */
	private long pubTime;

	public static GVO fromJson(JSONObject json) {
		GVO v = new GVO();
		v.videoRecId = json.optInt("videoRecId");
		v.memberId = json.optLong("memberId");
		v.nickname = json.optString("nickname");
		v.photo = json.optString("photo");
		v.gameName = json.optString("gameName");
		v.title = json.optString("title");
		v.firstFrame = json.optString("firstFrame");
		v.mp4 = json.optString("mp4");
		v.m3u8 = json.optString("m3u8");
		v.commentCount = json.optInt("commentCount");
		v.verifyState = json.optInt("verifyState");
		v.pubTime = json.optLong("pubTime");
		return v;
	}

	/**
	 * Returns a new list in the array's order. A null array gives an empty list, so the result is
	 * never null.
	 */
	public static List<GVO> fromJson(JSONArray array) {
		List<GVO> list = new ArrayList<GVO>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(fromJson(array.optJSONObject(i)));
		}
		return list;
	}

	public int getVideoRecId() {
		return videoRecId;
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

	public String getGameName() {
		return gameName;
	}

	public String getTitle() {
		return title;
	}

	public String getFirstFrame() {
		return firstFrame;
	}

	public String getMp4() {
		return mp4;
	}

	public String getM3u8() {
		return m3u8;
	}

	public int getCommentCount() {
		return commentCount;
	}

	/**
	 * The only mutator, letting callers change the shown comment count after parsing.
	 */
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getVerifyState() {
		return verifyState;
	}

	/** When it was published (ms). */
	public long getPubTime() {
		return pubTime;
	}
}
