package com.duowan.gamevision.net.request;

import org.json.JSONObject;

/**
 * One push tip: the video it opens, its texts and image, the game it belongs to, and the window
 * (epoch millis as text) in which it is shown.
 */
public class PushItem {
	private String videoRecId;
	private String title;
	private String subTitle;
	private String linkUrl;
	private String packageName;
	private String gameName;
	private String tipsBeginTime;
	private String tipsEndTime;

	public PushItem(JSONObject json) {
		videoRecId = json.optString("videoRecId");
		title = json.optString("title");
		subTitle = json.optString("subTitle");
		linkUrl = json.optString("linkUrl");
		packageName = json.optString("packageName");
		gameName = json.optString("gameName");
		tipsBeginTime = json.optString("tipsBeginTime");
		tipsEndTime = json.optString("tipsEndTime");
	}

	public String getVideoRecId() {
		return videoRecId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getGameName() {
		return gameName;
	}

	public String getTipsBeginTime() {
		return tipsBeginTime;
	}

	public String getTipsEndTime() {
		return tipsEndTime;
	}
}
