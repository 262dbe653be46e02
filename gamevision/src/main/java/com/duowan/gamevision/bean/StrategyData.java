/*
 * Parses a game's filter levels from backend JSON into a map from level number to its Condition
 * choices. The TreeMap returns levels in ascending numeric order, whatever order the JSON keys
 * arrive in.
 */
package com.duowan.gamevision.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A game's filter levels as the backend sends them: {"condInfo":{"1":[Condition..],"2":[..],"3":[..]}},
 * keyed by level.
 */
public class StrategyData {
	private final Map<Integer, List<Condition>> condInfo = new TreeMap<Integer, List<Condition>>();

	public static StrategyData fromJson(JSONObject json) {
		StrategyData data = new StrategyData();
		JSONObject info = json.optJSONObject("condInfo");
		// A missing condInfo leaves keys null, so the loop never runs and the map stays empty.
		for (Iterator<String> keys = info == null ? null : info.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			JSONArray array = info.optJSONArray(key);
			List<Condition> list = new ArrayList<Condition>();
			for (int i = 0; array != null && i < array.length(); i++) {
				list.add(Condition.fromJson(array.optJSONObject(i)));
			}
			// Integer.valueOf throws NumberFormatException for a key that is not a decimal number
			// such as "1".
			data.condInfo.put(Integer.valueOf(key), list);
		}
		return data;
	}

	public Map<Integer, List<Condition>> getCondInfo() {
		return condInfo;
	}
}
