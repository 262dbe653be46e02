package com.duowan.gamevision.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer envelope: {"status":200,"message":"..","data":..}; 200 is success.
 */
public class Respond {
	private final int status;
	private final String message;
	private final Object data;

	public Respond(int status, String message, Object data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public static Respond parse(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		Object data = o.opt("data");
		return new Respond(o.getInt("status"), o.isNull("message") ? null : o.optString("message"),
				data == JSONObject.NULL ? null : data);
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/** A JSONObject, JSONArray, number, string or boolean; null if absent. */
	public Object getData() {
		return data;
	}
}
