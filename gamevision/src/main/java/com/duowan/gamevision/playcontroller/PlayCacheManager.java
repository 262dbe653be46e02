package com.duowan.gamevision.playcontroller;

import android.content.Context;

import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.common.utils.FileUtil;

import java.io.File;

/**
 * The play cache: the folder "play_cache" of the app's private files, measured and cleared by the settings.
 */
public class PlayCacheManager {

	private static File getCacheDir() {
		return GameVisionApp.getGameVisionApp().getDir("play_cache", Context.MODE_PRIVATE);
	}

	/** The play cache's size in K. */
	public static double getTotalSize() {
		return FileUtil.getFolderSize(getCacheDir());
	}

	public static void clean() {
		FileUtil.deleteFolder(getCacheDir());
	}
}
