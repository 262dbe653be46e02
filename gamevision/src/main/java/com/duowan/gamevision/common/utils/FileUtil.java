package com.duowan.gamevision.common.utils;

import java.io.File;

/**
 * Folder sizes and deletion (the settings' cache row).
 */
public class FileUtil {

	/** The size of the files under the folder, in K. */
	public static double getFolderSize(File folder) {
		return sizeOf(folder) / 1024.0;
	}

	private static long sizeOf(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}

	/** Deletes the folder with everything under it. */
	public static void deleteFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		folder.delete();
	}
}
