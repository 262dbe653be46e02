/*
 * Runs QQ sign-in through the Tencent SDK and stores the resulting token with OpenIdManager.
 * getInstance keeps one Tencent client for the process but points it at the latest calling
 * activity, which login and logout then use. login turns the SDK's JSON response into an
 * Oauth2AccessToken and reports success, failure or cancel to the listener.
 */
package com.duowan.gamevision.custom;

import android.app.Activity;
import android.os.Bundle;

import com.duowan.gamevision.manager.OpenIdManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ sign-in through the Tencent SDK; a signed-in session's token is kept by OpenIdManager as "openid_qq".
 */
public class QQLogin {
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private static QQLogin sInstance;

	private final Tencent mTencent;
	private Activity mActivity;

	private QQLogin(Activity activity) {
		mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
	}

	public static synchronized QQLogin getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new QQLogin(activity);
		}
		// Updated on every call, even when the instance already exists, so the SDK always receives
		// the activity that called most recently.
		sInstance.mActivity = activity;
		return sInstance;
	}

	public void login(final QQLoginListener listener) {
		mTencent.login(mActivity, "all", new IUiListener() {
			@Override
			public void onComplete(Object response) {
				JSONObject values = (JSONObject) response;
				Bundle bundle = new Bundle();
				bundle.putString("access_token", values.optString("access_token"));
				bundle.putString("expires_in", values.optString("expires_in"));
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
				// Success needs ret equal to 0 (a missing ret counts as -1) and a session the
				// token reports as valid. Otherwise nothing is stored and the listener hears
				// failure.
				if (values.optInt("ret", -1) == 0 && token.isSessionValid()) {
					OpenIdManager.getInstance(mActivity).addToken("openid_qq", token);
					listener.onLoginSuccess();
				} else {
					listener.onLoginFaild();
				}
			}

			@Override
			public void onError(UiError e) {
				listener.onLoginFaild();
			}

			@Override
			public void onCancel() {
				listener.onLoginCancel();
			}
		});
	}

	public void logout() {
		mTencent.logout(mActivity);
	}
}
