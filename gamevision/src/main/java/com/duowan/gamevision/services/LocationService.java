package com.duowan.gamevision.services;

import android.content.Context;

import java.util.Locale;

/**
 * Where the user is, for registration. No location provider is used: the address is the country of the
 * device's locale.
 */
public class LocationService {
	private static LocationService sInstance;

	public static synchronized LocationService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationService();
		}
		return sInstance;
	}

	public String getAddress() {
		return Locale.getDefault().getDisplayCountry();
	}
}
