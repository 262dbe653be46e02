package com.duowan.gamevision.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class BackgroundUtil {

	/** True unless the app's process is the one in front (one of its screens is shown). */
	public static boolean isBackgroundRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo p : processes) {
				if (p.processName.equals(context.getPackageName())) {
					return p.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}
}
