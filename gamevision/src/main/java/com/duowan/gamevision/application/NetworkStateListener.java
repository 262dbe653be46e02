package com.duowan.gamevision.application;

/**
 * Told the network state on each connectivity change: "WIFI", "MOBILE" or "NONE".
 */
public interface NetworkStateListener {
	void onNetWorkStateChange(String message);
}
