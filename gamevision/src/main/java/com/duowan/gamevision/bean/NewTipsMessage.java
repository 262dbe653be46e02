package com.duowan.gamevision.bean;

/**
 * New tips for the signed-in member, each "millis,text" or empty: comments on their videos and new
 * fans.
 */
public class NewTipsMessage {
	private final String commentInfo;
	private final String focusInfo;

	public NewTipsMessage(String commentInfo, String focusInfo) {
		this.commentInfo = commentInfo;
		this.focusInfo = focusInfo;
	}

	public String getCommentInfo() {
		return commentInfo;
	}

	public String getFocusInfo() {
		return focusInfo;
	}

	/** One tip to show: its text, its time as shown, and its type (0 comments, 1 fans). */
	public static class TipsMessageContent {
		public String content;
		public String time;
		public int type;

		public TipsMessageContent(String content, String time, int type) {
			this.content = content;
			this.time = time;
			this.type = type;
		}
	}
}
