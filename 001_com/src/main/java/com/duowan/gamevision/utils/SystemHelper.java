package com.duowan.gamevision.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class SystemHelper {

	/** Whether an app with this package name is installed. */
	public static boolean isPackageInstalled2(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
