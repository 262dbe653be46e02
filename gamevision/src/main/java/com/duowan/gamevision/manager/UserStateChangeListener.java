package com.duowan.gamevision.manager;

import com.duowan.gamevision.pojo.Member;

public interface UserStateChangeListener {
	/** A member signed in (or was set again). */
	void onUserStateChange(Member member);

	void onUserLogout();
}
