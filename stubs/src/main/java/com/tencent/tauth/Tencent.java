// Stand-in for the Tencent (QQ) open SDK: sign-in and sharing without the QQ app. login() completes on the main
// looper through the listener with a session it makes ({"ret":0,"openid","access_token","expires_in"}); a share
// completes with {"ret":0}, or fails without a title or link.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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

	/** Shares a link with a QQ friend: params "title", "targetUrl", "imageUrl". */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	/** Shares a link on the user's QQ zone: params as shareToQQ. */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	private void share(final Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(params.getString("title")) || TextUtils.isEmpty(params.getString("targetUrl"))) {
					listener.onError(new UiError(-6, "title and targetUrl are required", null));
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("ret", 0));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
