package com.duowan.gamevision.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order added.
 */
public class RequestParameters extends LinkedHashMap<String, String> {

	public void add(String key, Object value) {
		put(key, value == null ? "" : String.valueOf(value));
	}

	/** key=value&key2=value2, values as given (not encoded). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
