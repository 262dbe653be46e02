/*
 * Static helpers for the SDK: an HTTP date string, stream and string conversions, and the
 * application context set by FileHttpRequest.
 */
package com.albezo.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class ConverUtil {
	/** Set by FileHttpRequest.setContext. */
	public static Context context;

	public static String date2GMTString(Date date) {
		// Locale.US keeps the day and month names in English whatever the device language.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	public static HttpEntity inputStream2HttpEntity(InputStream ins) {
		// Length -1 marks the length as unknown.
		return new InputStreamEntity(ins, -1);
	}

	public static InputStream string2inputStream(String str) {
		// getBytes uses the platform's default charset.
		return new ByteArrayInputStream(str.getBytes());
	}
}
