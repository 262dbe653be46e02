/*
 * Keeps one shared request queue, created on first use, and loads images into views. It also sends
 * the account calls: phone login, SMS code, code check, and register or reset. Each account call
 * fills RequestParameters and executes a BasicRequest whose parse turns the answer's data into the
 * listener's type. displayImage records the newest URL per view in a weak map, so an image that
 * arrives late for an older URL is dropped.
 */
package com.duowan.gamevision.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.ImageRequest;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's request queue, image loading and account calls.
 */
public class Netroid {
	private static final String ACCOUNT_URL = "http://portal.example/login/";
	private static RequestQueue sQueue;
	/** The URL each image view shows last, so a late image doesn't land in a reused view. */
	private static final Map<ImageView, String> sImageUrls = new WeakHashMap<ImageView, String>();

	/**
	 * The context is not used; calling this only makes the queue exist early.
	 */
	public static void init(Context context) {
		get();
	}

	/**
	 * Synchronized so that two threads making the first call at once still end up with a single
	 * queue.
	 */
	public static synchronized RequestQueue get() {
		if (sQueue == null) {
			sQueue = new RequestQueue(4);
		}
		return sQueue;
	}

	public static void displayImage(String url, ImageView view) {
		displayImage(url, view, 0, 0);
	}

	public static void displayImage(final String url, final ImageView view, int defaultImageResId,
			final int errorImageResId) {
		if (defaultImageResId != 0) {
			view.setImageResource(defaultImageResId);
		}
		// The URL is recorded before the empty check, so an empty URL also voids any image still
		// pending for this view: that image's callback will no longer match.
		sImageUrls.put(view, url);
		if (TextUtils.isEmpty(url)) {
			if (errorImageResId != 0) {
				view.setImageResource(errorImageResId);
			}
			return;
		}
		get().add(new ImageRequest(url, new Listener<Bitmap>() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				// Example: a reused row view asks for A, then for B; when A arrives later, the map
				// holds B, so A is ignored.
				if (url.equals(sImageUrls.get(view))) {
					view.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onError(NetroidError error) {
				// The error image is shown only if one was given and this URL is still the view's
				// newest.
				if (errorImageResId != 0 && url.equals(sImageUrls.get(view))) {
					view.setImageResource(errorImageResId);
				}
			}
		}, view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	/** passwd: the MD5 of the password. Status 199: the number isn't registered. */
	public static void loginByPhone(String phone, String passwd, Listener<Member> listener) {
		RequestParameters params = new RequestParameters();
		params.add("phone", phone);
		params.add("password", passwd);
		new MemberRequest(ACCOUNT_URL + "loginByPhone.do", params, listener).execute();
	}

	/** Has an SMS code sent to register (or, forgetPassword, to reset the password); gives the code's id. */
	public static void getDelivePhoneValideCode(String phone, boolean forgetPassword, Listener<Integer> listener) {
		RequestParameters params = new RequestParameters();
		params.add("phone", phone);
		// Type 1 asks for a code to reset the password, and 0 for a code to register.
		params.add("type", forgetPassword ? 1 : 0);
		new BasicRequest<Integer>(ACCOUNT_URL + "sendValidateCode.do", params, listener) {
			@Override
			protected Integer parse(Respond respond) {
				// Reading the data as a Number accepts any numeric JSON type before taking its int
				// value.
				return ((Number) respond.getData()).intValue();
			}
		}.execute();
	}

	public static void validateCodeAuth(int validateCodeId, String validateCode, String phone,
			Listener<Boolean> listener) {
		RequestParameters params = new RequestParameters();
		params.add("validateCodeId", validateCodeId);
		params.add("validateCode", validateCode);
		params.add("phone", phone);
		new BasicRequest<Boolean>(ACCOUNT_URL + "checkValidateCode.do", params, listener) {
			@Override
			protected Boolean parse(Respond respond) {
				// The answer's data is ignored; whenever parse runs, the result is TRUE.
				return Boolean.TRUE;
			}
		}.execute();
	}

	/** Registers, or with forgetPassword sets a new password; either way signs the member in. */
	public static void registerByPhone(boolean forgetPassword, int validateCodeId, String validateCode, String phone,
			String passwd, String location, Listener<Member> listener) {
		RequestParameters params = new RequestParameters();
		params.add("validateCodeId", validateCodeId);
		params.add("validateCode", validateCode);
		params.add("phone", phone);
		params.add("password", passwd);
		params.add("location", location);
		// Both endpoints get the same parameters; only the path differs.
		String url = ACCOUNT_URL + (forgetPassword ? "resetPassword.do" : "registerByPhone.do");
		new MemberRequest(url, params, listener).execute();
	}

	private static class MemberRequest extends BasicRequest<Member> {
		MemberRequest(String url, RequestParameters params, Listener<Member> listener) {
			super(url, params, listener);
		}

		@Override
		protected Member parse(Respond respond) {
			// The Member is built from the answer's data, read as a JSON object.
			return Member.fromJson((JSONObject) respond.getData());
		}
	}
}
