package com.albezo.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON of the cloud storage messages.
 */
public class JasonBuild {

	public static JasonDef.UploadInitAck getUploadInitAck(String json) {
		JasonDef.UploadInitAck ack = new JasonDef().new UploadInitAck();
		try {
			JSONObject object = new JSONObject(json);
			ack.setZone(object.getString("zone"));
			ack.setUploadid(object.getString("uploadid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ack;
	}

	public static String createCompleteReq(JasonDef.UploadCompleteReq req) {
		return "{\"partcount\":\"" + req.partcount + "\"}";
	}

	public static String createVideoTask(String videoHandle) {
		return "{\"handle\":" + JSONObject.quote(videoHandle) + "}";
	}

	public static JasonDef.VideoHandleResult getHandleResult(String json) {
		JasonDef def = new JasonDef();
		JasonDef.VideoHandleResult result = def.new VideoHandleResult();
		result.data = def.new Data();
		try {
			result.data.id = new JSONObject(json).getJSONObject("data").getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
