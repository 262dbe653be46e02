package com.duowan.gamevision.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.duowan.gamevision.R;

import java.util.Date;

public class Tools {
	/** At most one forced refresh per key in this time. */
	private static final long CHECK_INTERVAL = 10 * 60 * 1000;
	private static final String CHECK_PREFS = "last_check";

	/** Shows the no-network toast and returns true when there is no network. */
	public static boolean showNoNetwork(Context context, boolean longToast) {
		if (new NetworkStateUtil(context).isOpenNetwork()) {
			return false;
		}
		Toast.makeText(context, R.string.no_network, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		return true;
	}

	public static boolean isTimeToCheck(Context context, String key) {
		long last = context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE).getLong(key, 0);
		return System.currentTimeMillis() - last >= CHECK_INTERVAL;
	}

	public static void saveLastCheck(Context context, String key) {
		context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE).edit()
				.putLong(key, System.currentTimeMillis()).commit();
	}

	/** The date of a time in milliseconds, in the user's date format. */
	public static String parse(long time, Context context) {
		return DateFormat.getDateFormat(context).format(new Date(time));
	}
}
