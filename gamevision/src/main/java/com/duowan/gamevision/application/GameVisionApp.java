/*
 * Sets up app-wide services at process start and passes connectivity changes on to listeners.
 * onCreate stores the instance for getGameVisionApp, initialises Netroid and the UserManager
 * singleton, then registers a receiver for connectivity broadcasts. Each broadcast reads the state
 * through NetworkStateUtil and hands it to every registered listener.
 */
package com.duowan.gamevision.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.utils.NetworkStateUtil;

import java.util.ArrayList;
import java.util.List;

public class GameVisionApp extends Application {
	private static final String TAG = "GameVisionApp";
	/**
	 * Set in onCreate, so getGameVisionApp returns null before the application has been created.
	 */
	private static GameVisionApp sApp;
	private final List<NetworkStateListener> mNetworkListeners = new ArrayList<NetworkStateListener>();

	public static GameVisionApp getGameVisionApp() {
		return sApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the set-up calls below, so anything they run that calls getGameVisionApp
		// gets this instance rather than null.
		sApp = this;
		Netroid.init(this);
		UserManager.getInstance(this);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = new NetworkStateUtil(context).getNetworkState();
				Log.d(TAG, "network " + state);
				// Loops over a copy, so a listener that registers or unregisters itself during the
				// callback does not break the iteration.
				for (NetworkStateListener l : new ArrayList<NetworkStateListener>(mNetworkListeners)) {
					l.onNetWorkStateChange(state);
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void registNetworkStateListener(NetworkStateListener listener) {
		if (!mNetworkListeners.contains(listener)) {
			mNetworkListeners.add(listener);
		}
	}

	public void unRegistNetworkStateListener(NetworkStateListener listener) {
		mNetworkListeners.remove(listener);
	}

	public void showToastMsg(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
