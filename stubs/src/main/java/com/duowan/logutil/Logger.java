// Stand-in for the maker's logging library (com.duowan.logutil): the calls the app makes, written to android.util.Log.
package com.duowan.logutil;

import android.util.Log;

public class Logger {
	private static final String TAG = "GameVision";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
