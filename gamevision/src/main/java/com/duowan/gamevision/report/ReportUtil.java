package com.duowan.gamevision.report;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service, which can't be had: each event is recorded through the log.
 */
public class ReportUtil {
	private static final String TAG = "ReportUtil";

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " " + label);
	}

	public static void onEvent(Context context, String eventId, String label, Map<String, String> data) {
		Log.i(TAG, "event " + eventId + " " + label + " " + data);
	}

	public static void resetPassport(Context context, String passport) {
		Log.i(TAG, "passport " + passport);
	}
}
