package com.duowan.gamevision.utils;

import android.content.Context;
import android.util.Log;

import com.duowan.asc.ScreenRecorder;

/**
 * Hands the user's request to record to the screen recorder (com.duowan.asc): loads it in the app
 * process when it isn't loaded yet (it registers for the app's request action and broadcasts its
 * controller under the app's connection action), then starts capture.
 */
public class RecordHelp {
	private static final String TAG = "RecordHelp";
	/** The recorder version built with the app (module asc). */
	private static final String VERSION = "3";
	private static final int FRAME_RATE = 25;
	private static final String BIT_RATE = "2000000";
	/** The application the recorder was loaded into (its receiver is registered with it). */
	private static Context sLoadedIn;
	private final Context mContext;
	private final boolean mReload;

	/**
	 * @param reload true has a recorder that is loaded already broadcast its controller again
	 */
	public RecordHelp(Context context, boolean reload) {
		mContext = context;
		mReload = reload;
	}

	public void startRecord() {
		String pkg = mContext.getPackageName();
		String[] args = {pkg + ".action.SCREEN_RECORDER_CONNECTION", pkg + ".action.SCREEN_RECORDER_REQUEST", VERSION};
		if (sLoadedIn != mContext.getApplicationContext()) {
			ScreenRecorder.main(args);
			sLoadedIn = mContext.getApplicationContext();
		} else if (mReload) {
			ScreenRecorder.reload(args);
		}
		int result = ScreenRecorder.start(FRAME_RATE, BIT_RATE);
		Log.i(TAG, "recorder started: " + result);
	}
}
