package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Backend stand-in area: a game's videos (newest first), its hot videos (most played first), its filter
 * conditions by level and its videos matching chosen conditions (cond1..cond3; 0 takes any).
 */
final class Games {
	private Games() {
	}

	static void routes() {
		BackendServer.on("/video/seachByGameIdNext.do", c -> c.ok(c.page(videos(c, "pubTime", false))));
		BackendServer.on("/video/searchHotNext.do", c -> c.ok(c.page(videos(c, "playCount", false))));
		BackendServer.on("/video/searchCond.do", c -> c.ok(c.page(videos(c, "pubTime", true))));
		BackendServer.on("/video/searchIndex.do", c -> {
			JSONObject info = new JSONObject();
			for (JSONObject cond : BackendServer.rows("conds", "gameId", c.intParam("gameId", 0))) {
				JSONArray level = info.optJSONArray(cond.optString("level"));
				if (level == null) {
					info.put(cond.optString("level"), level = new JSONArray());
				}
				level.put(cond);
			}
			c.ok(new JSONObject().put("condInfo", info));
		});
	}

	/**
	 * The game's videos as the app reads them, the largest field first; byCond: only those matching the
	 * chosen conditions.
	 */
	private static List<JSONObject> videos(Call c, String order, boolean byCond) throws Exception {
		List<JSONObject> rows = BackendServer.rows("videos", "gameId", c.intParam("gameId", 0));
		rows.sort(Comparator.comparingLong((JSONObject v) -> v.optLong(order)).reversed());
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject v : rows) {
			boolean match = true;
			for (int level = 1; byCond && level <= 3; level++) {
				int cond = c.intParam("cond" + level, 0);
				match &= cond == 0 || v.optInt("cond" + level) == cond;
			}
			if (match) {
				list.add(BackendServer.video(v));
			}
		}
		return list;
	}
}
