// Stand-in for the Sina Weibo SDK: the app's key, redirect URL and scope for a sign-in (the stand-in signs in
// without them).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, AuthInfo authInfo) {
	}

	public static class AuthInfo {
		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		}
	}
}
