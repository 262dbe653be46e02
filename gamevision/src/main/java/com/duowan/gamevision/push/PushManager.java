package com.duowan.gamevision.push;

import android.util.SparseIntArray;

/**
 * The unread counts of the push tips, by tip type (3: new fans from a follow notification).
 */
public class PushManager {
	private static PushManager sInstance;
	private final SparseIntArray mUnRead = new SparseIntArray();

	public static synchronized PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	/** The tips of this type count as read. */
	public void resetUnReadMsg(int type) {
		mUnRead.put(type, 0);
	}
}
