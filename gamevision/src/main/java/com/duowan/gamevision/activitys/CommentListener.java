package com.duowan.gamevision.activitys;

/** Told by CommentDialog when the backend has stored a comment. */
public interface CommentListener {
	/** content: the text sent; nid: the new comment's id. */
	void sendAlready(String content, String nid);
}
