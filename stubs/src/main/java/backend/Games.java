package backend;

import org.json.JSONArray;
import org.json.JSONObject;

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
		BackendServer.on("/video/seachByGameIdNext.do", c -> c.ok(c.page(videos(c, "pubTime"))));
		BackendServer.on("/video/searchHotNext.do", c -> c.ok(c.page(videos(c, "playCount"))));
		BackendServer.on("/video/searchCond.do", c -> {
			List<JSONObject> rows = videos(c, "pubTime");
			for (int level = 1; level <= 3; level++) {
				int cond = c.intParam("cond" + level, 0);
				String field = "cond" + level;
				if (cond != 0) {
					rows.removeIf(v -> v.optInt(field) != cond);
				}
			}
			c.ok(c.page(rows));
		});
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

	/** The game's videos, as the app reads them (with author and game names), the largest field first. */
	private static List<JSONObject> videos(Call c, String order) throws Exception {
		List<JSONObject> rows = BackendServer.rows("videos", "gameId", c.intParam("gameId", 0));
		rows.sort(Comparator.comparingLong((JSONObject v) -> v.optLong(order)).reversed());
		for (int i = 0; i < rows.size(); i++) {
			JSONObject v = new JSONObject(rows.get(i).toString());
			JSONObject member = BackendServer.find("members", "memberId", v.opt("memberId"));
			JSONObject game = BackendServer.find("games", "gameId", v.opt("gameId"));
			v.put("nickname", member == null ? "" : member.optString("nickname"));
			v.put("photo", member == null ? "" : member.optString("photo"));
			v.put("gameName", game == null ? "" : game.optString("gameName"));
			v.put("commentCount", BackendServer.rows("comments", "videoRecId", v.opt("videoRecId")).size());
			rows.set(i, v);
		}
		return rows;
	}
}
