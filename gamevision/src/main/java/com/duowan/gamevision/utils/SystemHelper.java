package com.duowan.gamevision.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

public class SystemHelper {

	/** The video's length in seconds, 0 when it can't be read. */
	public static int getVideoLength(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			retriever.release();
			return Integer.parseInt(duration) / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Whether an app with this package name is installed. */
	public static boolean isPackageInstalled(Context context, String packageName) {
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
