/*
 * Keeps the signed-in member in memory and in the "user" preferences file, and tells registered
 * listeners when the user signs in or out. The constructor restores a stored member from JSON.
 * setMember saves and notifies; logout clears memory, the whole preferences file and the followed
 * list, then notifies. get returns null until getInstance has run once, which the application does
 * at start.
 */
package com.duowan.gamevision.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.duowan.gamevision.pojo.Member;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in member, kept in preferences across restarts, and the listeners told when it changes.
 */
public class UserManager {
	private static final String TAG = "UserManager";
	private static final String PREFS = "user";
	private static UserManager sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final LinkMemberManager mLinkMemberManager = new LinkMemberManager();
	private final List<UserStateChangeListener> mListeners = new ArrayList<UserStateChangeListener>();
	private Member mMember;

	public static synchronized UserManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new UserManager(app);
		}
		return sInstance;
	}

	/** The instance made by getInstance (the application makes it at start). */
	public static UserManager get() {
		return sInstance;
	}

	UserManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String json = mPrefs.getString("member", null);
		// A missing or unparsable stored member leaves mMember null, so the app starts signed out
		// instead of failing.
		if (json != null) {
			try {
				mMember = Member.fromJson(new JSONObject(json));
			} catch (JSONException e) {
				Log.w(TAG, "bad stored member", e);
			}
		}
	}

	public boolean isLogin() {
		return mMember != null;
	}

	public Member getMember() {
		return mMember;
	}

	public void setMember(Member member) {
		mMember = member;
		// member must not be null, because toJson is called on it before any listener is told.
		mPrefs.edit().putString("member", member.toJson().toString()).commit();
		// Loops over a copy, so a listener may add or remove itself during the callback.
		for (UserStateChangeListener l : new ArrayList<UserStateChangeListener>(mListeners)) {
			l.onUserStateChange(member);
		}
	}

	/** How the member signed in (100003: phone). */
	public void setUserType(int type) {
		mPrefs.edit().putInt("userType", type).commit();
	}

	public void logout() {
		mMember = null;
		// clear() wipes the whole file, userType included, not only the member entry.
		mPrefs.edit().clear().commit();
		mLinkMemberManager.getGameFriendlistenList().clear();
		for (UserStateChangeListener l : new ArrayList<UserStateChangeListener>(mListeners)) {
			l.onUserLogout();
		}
	}

	public LinkMemberManager getLinkMemberManager() {
		return mLinkMemberManager;
	}

	public void setOnUserStateChangeListener(UserStateChangeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeUserChangerListener(UserStateChangeListener listener) {
		mListeners.remove(listener);
	}
}
