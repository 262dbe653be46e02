package com.albezo.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The state of interrupted uploads, one JSON entry per file name in the preferences.
 */
public class StateRecord {
	private static StateRecord instance = new StateRecord();
	private SharedPreferences mPre;
	private String mFileName;

	public static StateRecord getInstance() {
		return instance;
	}

	private SharedPreferences pre(Context context) {
		if (context != null) {
			mPre = context.getSharedPreferences("upload_state", Context.MODE_PRIVATE);
		}
		return mPre;
	}

	public void putState(Context context, String fileName, Map<String, String> state) {
		pre(context).edit().putString(fileName, new JSONObject(state).toString()).commit();
	}

	public Map<String, String> getState(Context context, String fileName) {
		mFileName = fileName;
		Map<String, String> state = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(pre(context).getString(fileName, "{}"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				state.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}

	public boolean isReupload(Context context, String bucketName, String fileName) {
		return bucketName.equals(getState(context, fileName).get("bucketName"));
	}

	public String getUploadID(String fileName) {
		return getState(null, fileName).get("uploadId");
	}

	/** Drops the state of a file. */
	public void removeState(Context context, String fileName) {
		pre(context).edit().remove(fileName).commit();
	}

	/** Drops the state last read. */
	public void clearState() {
		mPre.edit().remove(mFileName).commit();
	}

	/** The storage's answer to a last part query: {"partnumber":n}, -1 when no block is kept. */
	public int getlastPart(String lastPart) {
		try {
			return new JSONObject(lastPart).getInt("partnumber");
		} catch (JSONException e) {
			return 0;
		}
	}

	/** The storage's answer to a status query maps each upload ID of the file to its status. */
	public boolean isCompleteRequest(String stats, String uploadId) {
		try {
			return "complete".equals(new JSONObject(stats).optString(uploadId));
		} catch (JSONException e) {
			return false;
		}
	}
}
