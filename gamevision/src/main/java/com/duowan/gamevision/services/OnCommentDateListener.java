/*
 * Receives CommentHelp's tips as content, time and type, or a request failure.
 */
package com.duowan.gamevision.services;

interface OnCommentDateListener {
	void onSuccess(String content, String time, int type);

	void onFaild();
}
