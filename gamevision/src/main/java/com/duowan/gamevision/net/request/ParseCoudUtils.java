package com.duowan.gamevision.net.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseCoudUtils {

	/**
	 * Keeps the portal's storage credentials {"bucketName","accessKey","accessSecret"} in the
	 * "appInfo2" preferences.
	 */
	public void processAppinfo(Context context, String json) {
		try {
			JSONObject info = new JSONObject(json);
			context.getSharedPreferences("appInfo2", Context.MODE_PRIVATE).edit()
					.putString("bucketName", info.getString("bucketName"))
					.putString("accessKey", info.getString("accessKey"))
					.putString("accessSecret", info.getString("accessSecret")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
