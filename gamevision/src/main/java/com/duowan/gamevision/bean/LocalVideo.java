/*
 * Holds a recorded video's path, title and game together with upload bookkeeping. The
 * three-argument constructor stamps createtime with the current time. Afterwards only servername,
 * progress and video_state can change, and video_state takes the VideoConstants values.
 */
package com.duowan.gamevision.bean;

/**
 * A recorded video kept in the app's database until it is uploaded.
 */
public class LocalVideo {
	private int id;
	private String videopath;
	private String videotitle;
	private String gameid;
	private String servername;
	private String oritantion;
	private int frontCamera;
	private int progress;
	private int video_state;
	private long createtime;

	/**
	 * Leaves every field at 0 or null, so createtime is 0 here, unlike with the other constructor.
	 */
	public LocalVideo() {
	}

	public LocalVideo(String videopath, String videotitle, String gameid) {
		this.videopath = videopath;
		this.videotitle = videotitle;
		this.gameid = gameid;
		createtime = System.currentTimeMillis();
	}

	public String getVideopath() {
		return videopath;
	}

	public String getVideotitle() {
		return videotitle;
	}

	public String getGameid() {
		return gameid;
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public String getOritantion() {
		return oritantion;
	}

	public int getFrontCamera() {
		return frontCamera;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getVideo_state() {
		return video_state;
	}

	public void setVideo_state(int video_state) {
		this.video_state = video_state;
	}
}
