/*
 * A bottom popup whose buttons each dismiss it and start one share; onClick shares whatever
 * setShareInfo last stored. QQ and QQ zone shares build the same Bundle and differ only in the
 * Tencent call. Weibo uses the token OpenIdManager keeps under WEIBO or, when none is valid, signs
 * in with SSO, stores the new token and then shares. Every outcome except a cancel ends in done,
 * which shows a toast and reports successes only.
 */
package com.duowan.gamevision.View;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.OpenIdManager;
import com.duowan.gamevision.report.ReportUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * The share menu at the bottom of the screen: a video's link to a QQ friend or the QQ zone (Tencent SDK), or as
 * a Weibo status with its first frame (Weibo SDK; signs in first when no Weibo token is bound).
 */
public class ShareMenu extends PopupWindow implements View.OnClickListener {
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * Key under which OpenIdManager stores and looks up the Weibo token.
	 */
	private static final String WEIBO = "openid_sina_weibo";
	private final Activity mActivity;
	private String mTitle, mTargetUrl, mImageUrl;
	private Bitmap mImage;
	/**
	 * Goes into the report label of a successful share.
	 */
	private int mVideoRecId;

	public ShareMenu(Activity activity) {
		// Focusable, so the back key closes the popup; on older platforms the background drawable
		// set next is also needed for a touch outside to close it.
		super(LayoutInflater.from(activity).inflate(R.layout.share_menu, null), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mActivity = activity;
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// One listener serves all four buttons; cancel needs no branch in onClick since it only
		// dismisses.
		for (int id : new int[] {R.id.share_qq_btn, R.id.share_qzone_btn, R.id.share_weibo_btn, R.id.share_cancel_btn}) {
			getContentView().findViewById(id).setOnClickListener(this);
		}
	}

	public void showWindow(View anchor) {
		// Full width at the bottom of the anchor's window.
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	public void setShareInfo(String title, String targetUrl, String imageUrl, Bitmap image, int videoRecId) {
		mTitle = title;
		mTargetUrl = targetUrl;
		mImageUrl = imageUrl;
		mImage = image;
		mVideoRecId = videoRecId;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, whatever was pressed.
		dismiss();
		int id = v.getId();
		if (id == R.id.share_qq_btn || id == R.id.share_qzone_btn) {
			Bundle params = new Bundle();
			params.putString("title", mTitle);
			params.putString("targetUrl", mTargetUrl);
			params.putString("imageUrl", mImageUrl);
			// A new Tencent instance is created for each share.
			Tencent tencent = Tencent.createInstance(QQ_APP_ID, mActivity.getApplicationContext());
			IUiListener listener = new IUiListener() {
				@Override
				public void onComplete(Object response) {
					done(true, "qq");
				}

				@Override
				public void onError(UiError e) {
					done(false, "qq");
				}

				// A cancel shows no toast and reports nothing.
				@Override
				public void onCancel() {
				}
			};
			if (id == R.id.share_qq_btn) {
				tencent.shareToQQ(mActivity, params, listener);
			} else {
				tencent.shareToQzone(mActivity, params, listener);
			}
		} else if (id == R.id.share_weibo_btn) {
			Oauth2AccessToken token = OpenIdManager.getInstance(mActivity).getToken(WEIBO);
			// A still valid token skips sign-in.
			if (token != null && token.isSessionValid()) {
				shareWeibo(token);
				return;
			}
			// The redirect URL has to match the one registered for the app key, or the sign-in
			// fails.
			WeiboAuth.AuthInfo info = new WeiboAuth.AuthInfo(mActivity, WEIBO_APP_KEY,
					"https://api.weibo.com/oauth2/default.html", "email,statuses_to_me_read");
			new SsoHandler(mActivity, new WeiboAuth(mActivity, info)).authorize(new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
					if (token != null && token.isSessionValid()) {
						// Stored so the next Weibo share skips sign-in.
						OpenIdManager.getInstance(mActivity).addToken(WEIBO, token);
						shareWeibo(token);
					} else {
						done(false, "weibo");
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onWeiboException(WeiboException e) {
					done(false, "weibo");
				}
			});
		}
	}

	private void shareWeibo(Oauth2AccessToken token) {
		// The status text is the title, a space, then the link.
		String status = mTitle + " " + mTargetUrl;
		RequestListener listener = new RequestListener() {
			@Override
			public void onComplete(String response) {
				done(true, "weibo");
			}

			@Override
			public void onWeiboException(WeiboException e) {
				done(false, "weibo");
			}
		};
		// With an image the status is uploaded together with it; otherwise it is sent as text
		// only.
		if (mImage != null) {
			new StatusesAPI(token).upload(status, mImage, listener);
		} else {
			new StatusesAPI(token).update(status, listener);
		}
	}

	private void done(boolean shared, String to) {
		Toast.makeText(mActivity, shared ? R.string.share_success : R.string.share_failed, Toast.LENGTH_SHORT).show();
		if (shared) {
			// Event "share/" plus the target, e.g. "share/qq", and a label holding the record id,
			// e.g. "分享/42" for id 42.
			ReportUtil.onEvent(mActivity.getApplicationContext(), "share/" + to, "分享/" + mVideoRecId);
		}
	}
}
