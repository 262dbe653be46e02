// Stand-in for the Tencent (QQ) open SDK: sign-in without the QQ app. login() completes on the main looper
// through the listener with a session it makes ({"ret":0,"openid","access_token","expires_in"}).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private String mOpenId;
	private String mAccessToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Signs in (scope e.g. "all"); the listener gets the session as a JSONObject. Returns 0 (started). */
	public int login(Activity activity, String scope, final IUiListener listener) {
		if (mOpenId == null) {
			mOpenId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		mAccessToken = UUID.randomUUID().toString().replace("-", "");
		final JSONObject session = new JSONObject();
		try {
			session.put("ret", 0).put("openid", mOpenId).put("access_token", mAccessToken)
					.put("expires_in", String.valueOf(EXPIRES_IN));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(session);
			}
		});
		return 0;
	}

	/** Ends the session: the next login makes a new token (the openid, the user's id for this app, stays). */
	public void logout(Context context) {
		mAccessToken = null;
	}
}
