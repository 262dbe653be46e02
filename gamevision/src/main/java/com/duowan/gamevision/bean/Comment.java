/*
 * Parses one page of a video's comments from backend JSON into a total count, a page index and a
 * list of Item records. fromJson reads every key with opt* calls, so an absent key becomes 0 or an
 * empty string, and an absent list gives an empty page.
 */
package com.duowan.gamevision.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of a video's comments as the backend sends it: {"commentCount":12,"pageIndex":2,"list":[{"commentId":5,
 * "memberId":1,"nickname":..,"photo":..,"content":..,"relatedId":2,"relatedNickname":..,"time":..}]}, newest first.
 */
public class Comment {
	private int commentCount;
	private int pageIndex;
	/**
	 * Starts empty and is filled only by fromJson; getList returns this same list, not a copy.
	 */
	private List<Item> list = new ArrayList<Item>();

	public static Comment fromJson(JSONObject json) {
		Comment c = new Comment();
		c.commentCount = json.optInt("commentCount");
		c.pageIndex = json.optInt("pageIndex");
		JSONArray array = json.optJSONArray("list");
		// The null test on array sits in the loop condition, so a missing "list" simply skips the
		// loop.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			Item item = new Item();
			item.commentId = o.optInt("commentId");
			item.memberId = o.optLong("memberId");
			item.nickname = o.optString("nickname");
			item.photo = o.optString("photo");
			item.content = o.optString("content");
			item.relatedId = o.optInt("relatedId");
			item.relatedNickname = o.optString("relatedNickname");
			item.time = o.optLong("time");
			c.list.add(item);
		}
		return c;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public List<Item> getList() {
		return list;
	}

	/** One comment; relatedId is the comment it answers (0: none). */
	public static class Item {
		public int commentId;
		public long memberId;
		public String nickname;
		public String photo;
		public String content;
		public int relatedId;
		public String relatedNickname;
		public long time;
	}
}
