package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.Comment;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONObject;

/** A page of a video's comments (data: {"commentCount":..,"pageIndex":..,"list":[..]}). */
public class CommentRequest extends BasicRequest<Comment> {

	public CommentRequest(String url, Listener<Comment> listener) {
		super(url, listener);
	}

	@Override
	protected Comment parse(Respond respond) {
		return Comment.fromJson((JSONObject) respond.getData());
	}
}
