/*
 * Parses the init answer and the video handle answer into JsonDef objects and writes the complete
 * and video task bodies. Parse errors are printed, not thrown, and leave the missing fields null.
 */
package com.albezo.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON of the cloud storage messages.
 */
public class JsonBuild {

	public static JsonDef.UploadInitAck getUploadInitAck(String json) {
		// Inner classes need an outer instance, hence new JsonDef() first.
		JsonDef.UploadInitAck ack = new JsonDef().new UploadInitAck();
		try {
			JSONObject object = new JSONObject(json);
			ack.setZone(object.getString("zone"));
			ack.setUploadid(object.getString("uploadid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ack;
	}

	public static String createCompleteReq(JsonDef.UploadCompleteReq req) {
		// partcount is written as a JSON string, so setPartcount("5") gives {"partcount":"5"}.
		return "{\"partcount\":\"" + req.partcount + "\"}";
	}

	public static String createVideoTask(String videoHandle) {
		// JSONObject.quote escapes the handle and adds the quotes.
		return "{\"handle\":" + JSONObject.quote(videoHandle) + "}";
	}

	public static JsonDef.VideoHandleResult getHandleResult(String json) {
		JsonDef def = new JsonDef();
		JsonDef.VideoHandleResult result = def.new VideoHandleResult();
		result.data = def.new Data();
		try {
			result.data.id = new JSONObject(json).getJSONObject("data").getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
