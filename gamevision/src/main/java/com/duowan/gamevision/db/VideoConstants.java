package com.duowan.gamevision.db;

/**
 * Upload states of a recorded video (LocalVideo.video_state).
 */
public class VideoConstants {
	public static final int VIDEO_STATE_UN_UPLAOD = 0;
	public static final int VIDEO_STATE_UPLOAD_SUCCESS = 1;
	/** The cloud upload failed once and is being sent again. */
	public static final int VIDEO_STATE_CLOUDFAILD = 2;
	/** The cloud upload failed twice; retried when Wi-Fi returns. */
	public static final int VIDEO_STATE_TASKFAILD = 3;
}
