/*
 * Keeps bound share-account tokens in the "openid" preferences file as two entries per name: the
 * token string under the name and its expiry under name plus "_expires". getToken rebuilds an
 * Oauth2AccessToken from both, addToken writes both, and clearToken removes both.
 */
package com.duowan.gamevision.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * The tokens of the bound share accounts ("openid_qq", "openid_sina_weibo"), kept in preferences across
 * restarts.
 */
public class OpenIdManager {
	private static final String PREFS = "openid";
	private static OpenIdManager sInstance;

	private final Context mContext;
	private final SharedPreferences mPrefs;

	private OpenIdManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized OpenIdManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new instance is made only when none exists or the application context has changed, so
		// callers share one preferences handle.
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new OpenIdManager(app);
		}
		return sInstance;
	}

	/** The token kept under the name, or null. */
	public Oauth2AccessToken getToken(String name) {
		String token = mPrefs.getString(name, null);
		if (token == null) {
			return null;
		}
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.setToken(token);
		// A missing expiry entry reads as 0.
		accessToken.setExpiresTime(mPrefs.getLong(name + "_expires", 0));
		return accessToken;
	}

	public void addToken(String name, Oauth2AccessToken token) {
		mPrefs.edit().putString(name, token.getToken()).putLong(name + "_expires", token.getExpiresTime()).commit();
	}

	public void clearToken(String name) {
		mPrefs.edit().remove(name).remove(name + "_expires").commit();
	}
}
