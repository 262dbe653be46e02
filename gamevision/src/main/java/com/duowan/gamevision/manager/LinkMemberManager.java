/*
 * Keeps the members the signed-in user follows. addGameFriend skips an id that is already present,
 * and both add and remove find entries by memberId with a linear scan.
 */
package com.duowan.gamevision.manager;

import com.duowan.gamevision.bean.GameFriendInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The members the signed-in user follows.
 */
public class LinkMemberManager {
	private final List<GameFriendInfo> mListenList = new ArrayList<GameFriendInfo>();

	/** The list itself: callers read and fill it. */
	public List<GameFriendInfo> getGameFriendlistenList() {
		return mListenList;
	}

	public void addGameFriend(String memberId) {
		if (find(memberId) < 0) {
			mListenList.add(new GameFriendInfo(memberId));
		}
	}

	public void removeGameFriend(String memberId) {
		int i = find(memberId);
		if (i >= 0) {
			mListenList.remove(i);
		}
	}

	/**
	 * Returns the index of the first entry whose id equals memberId by exact string equality, or
	 * -1 if there is none.
	 */
	private int find(String memberId) {
		for (int i = 0; i < mListenList.size(); i++) {
			if (mListenList.get(i).getMemberId().equals(memberId)) {
				return i;
			}
		}
		return -1;
	}
}
