/*
 * Holds a member's id, nickname and photo for follow and fans lists. The one-argument constructor
 * leaves nickname and photo null; LinkMemberManager uses it when only the id is known.
 */
package com.duowan.gamevision.bean;

/**
 * A member in a follow or fans list.
 */
public class GameFriendInfo {
	private String memberId;
	private String nickname;
	private String photo;

	public GameFriendInfo(String memberId) {
		this.memberId = memberId;
	}

	public GameFriendInfo(String memberId, String nickname, String photo) {
		this.memberId = memberId;
		this.nickname = nickname;
		this.photo = photo;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo;
	}
}
