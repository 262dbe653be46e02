/*
 * Checks whether the signed-in user has new comment or follower tips and reports them to a
 * listener. getCommentDate first checks the "notice_open" preference (default true, read only when
 * the listener is a Context) and the login state, then requestNewTips fetches a NewTipsMessage.
 * getContent splits each non-empty comment or focus entry into a formatted time and text,
 * delivered as type 0 or 1. A response with neither entry gives one empty onSuccess, and a network
 * error gives onFaild.
 */
package com.duowan.gamevision.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.duowan.gamevision.bean.NewTipsMessage;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.request.NewTipsMesageRequest;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommentHelp {

	/**
	 * Delays in milliseconds for the caller's next check: 30 minutes after a result, 30 seconds
	 * after the service starts, 10 minutes after a failure or a skipped check.
	 */
	public static final long COMMENT_INTERVAL = 30 * 60 * 1000;
	public static final long COMMENT_DELAY_INTERVAL = 30 * 1000;
	public static final long COMMENT_ERROR_INTERVAL = 10 * 60 * 1000;

	private final int type_comment = 0;
	private final int type_fans = 1;

	private UserManager usrManager;
	private OnCommentDateListener mListener;

	/**
	 * The user manager is obtained only when the listener is also a Context; otherwise it stays
	 * null and getCommentDate always returns false.
	 */
	public CommentHelp(OnCommentDateListener listener) {
		if (usrManager == null && listener instanceof Context) {
			usrManager = UserManager.getInstance((Context) listener);
		}
		mListener = listener;
	}

	/**
	 * Returns true only when a request was sent; false means notices are off or nobody is signed
	 * in, and then no listener callback follows.
	 */
	public boolean getCommentDate() {
		if (mListener instanceof Context) {
			SharedPreferences setting = ((Context) mListener)
					.getSharedPreferences("notice", Context.MODE_PRIVATE);
			boolean noticeOn = setting.getBoolean("notice_open", true);
			if (!noticeOn)
				return false;
		}
		if (usrManager != null && usrManager.isLogin()) {
			requestNewTips();
			return true;
		}
		return false;
	}

	private void getContent(String contentMessage, int type) {
		// Limit 2 keeps commas inside the text: "123,a,b" gives millis "123" and text "a,b".
		String[] parts = contentMessage.split(",", 2);
		String millis = parts[0];
		String text = parts[1];
		String time;
		try {
			Date date = new Date(Long.parseLong(millis));
			DateFormat format = new SimpleDateFormat("MM/dd HH:mm");
			time = format.format(date);
		} catch (NumberFormatException e) {
			time = "";
		}

		if (mListener != null) {
			mListener.onSuccess(text, time, type);
		}

	}

	public void requestNewTips() {
		String tipsUrl = "http://api.example/tips/getTips.do";
		NewTipsMesageRequest request = new NewTipsMesageRequest(tipsUrl,
				new Listener<NewTipsMessage>() {

					@Override
					public void onSuccess(NewTipsMessage response) {
						boolean checkValue = false;
						String commentInfo = response.getCommentInfo();
						String focusInfo = response.getFocusInfo();
						if (!TextUtils.isEmpty(commentInfo)) {
							checkValue = true;
							getContent(commentInfo, type_comment);
						}
						if (!TextUtils.isEmpty(focusInfo)) {
							checkValue = true;
							getContent(focusInfo, type_fans);
						}
						// With neither entry present the listener still gets one call with empty
						// strings, so it can schedule its next check.
						if (!checkValue && mListener != null) {
							mListener.onSuccess("", "", type_comment);
						}

					}

					@Override
					public void onError(NetroidError error) {
						super.onError(error);
						if (mListener != null)
							mListener.onFaild();
					}
				});
		request.execute();
	}
}
