// Stand-in for the Sina Weibo SDK's statuses API: posts a status, with a picture by upload(), for a signed-in
// token. Answers on the main looper through the listener with the status it makes ({"id","text","pic"}), or a
// WeiboException when the token isn't valid or the text is empty.
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
	private static long sLastId;
	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void update(String content, RequestListener listener) {
		post(content, null, listener);
	}

	public void upload(String content, Bitmap picture, RequestListener listener) {
		post(content, picture, listener);
	}

	private void post(final String content, final Bitmap picture, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || !mToken.isSessionValid()) {
					listener.onWeiboException(new WeiboException("invalid access token"));
				} else if (TextUtils.isEmpty(content)) {
					listener.onWeiboException(new WeiboException("empty status"));
				} else {
					try {
						listener.onComplete(new JSONObject().put("id", ++sLastId).put("text", content)
								.put("pic", picture != null).toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		});
	}
}
