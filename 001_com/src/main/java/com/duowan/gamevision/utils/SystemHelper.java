package com.duowan.gamevision.utils;

import android.media.MediaMetadataRetriever;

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
}
