/*
 * Reports connectivity from the active network: NONE when there is none or it is not connected,
 * else WIFI or MOBILE; isOpenNetwork only checks for NONE.
 */
package com.duowan.gamevision.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtil {
	private final Context mContext;

	public NetworkStateUtil(Context context) {
		mContext = context;
	}

	public boolean isOpenNetwork() {
		return !"NONE".equals(getNetworkState());
	}

	/** "WIFI", "MOBILE" or "NONE". */
	public String getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		// Any connected type other than Wi-Fi, such as Ethernet or a VPN, is reported as MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}
}
