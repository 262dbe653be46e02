package com.duowan.gamevision.bean;

/**
 * A member in a follow or fans list.
 */
public class GameFriendInfo {
	private String memberId;

	public GameFriendInfo(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberId() {
		return memberId;
	}
}
