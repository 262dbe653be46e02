package com.duowan.gamevision.bean;

/**
 * A member's follow counts: {"starCount":2,"fansCount":5,"focusRel":1}. focusRel is the signed-in
 * user's relation to the member: 0 none, 1 follows, 2 followed by, 3 both.
 */
public class UserListenInfo {
	private int starCount;
	private int fansCount;
	private int focusRel;

	public UserListenInfo(int starCount, int fansCount, int focusRel) {
		this.starCount = starCount;
		this.fansCount = fansCount;
		this.focusRel = focusRel;
	}

	public int getStarCount() {
		return starCount;
	}

	public int getFansCount() {
		return fansCount;
	}

	public int getFocusRel() {
		return focusRel;
	}
}
