package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Push and tips area of the backend stand-in (api.example/tips/...): the push list, the signed-in
 * member's new comment and fan tips since they last asked, and their comment notices.
 */
final class Tips {

	static void routes() {
		// Every push with its window (epoch millis as text); the app shows each at a moment inside it.
		BackendServer.on("/tips/pull.do", c -> c.ok(new JSONObject().put("messages", BackendServer.table("pushes"))));
		BackendServer.on("/tips/getTips.do", Tips::newTips);
		BackendServer.on("/tips/notices.do", c -> {
			JSONObject me = c.member();
			if (me == null) {
				c.fail(401, "请先登录");
				return;
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject comment : commentsOn(me, 0)) {
				list.add(new JSONObject().put("nickname", nickname(comment.opt("memberId")))
						.put("title", BackendServer.find("videos", "videoRecId", comment.opt("videoRecId")).optString("title"))
						.put("content", comment.optString("content")).put("time", comment.optLong("time")));
			}
			c.ok(c.page(list));
		});
	}

	/** {"commentInfo": "millis,text", "focusInfo": "millis,text"}, each empty when nothing is new. */
	private static void newTips(Call c) throws Exception {
		JSONObject me = c.member();
		if (me == null) {
			c.fail(401, "请先登录");
			return;
		}
		JSONObject asked = BackendServer.db.optJSONObject("tipsAsked");
		if (asked == null) {
			asked = new JSONObject();
			BackendServer.db.put("tipsAsked", asked);
		}
		String id = me.optString("memberId");
		long since = asked.optLong(id);
		asked.put(id, System.currentTimeMillis());

		String commentInfo = "";
		List<JSONObject> comments = commentsOn(me, since);
		if (!comments.isEmpty()) {
			JSONObject last = comments.get(0);
			commentInfo = last.optLong("time") + "," + nickname(last.opt("memberId")) + " 评论了你的视频「"
					+ BackendServer.find("videos", "videoRecId", last.opt("videoRecId")).optString("title") + "」："
					+ last.optString("content") + (comments.size() > 1 ? "（共" + comments.size() + "条新评论）" : "");
		}
		String focusInfo = "";
		List<JSONObject> fans = new ArrayList<JSONObject>();
		for (JSONObject f : BackendServer.rows("follows", "star", me.opt("memberId"))) {
			if (f.optLong("time") > since) {
				fans.add(f);
			}
		}
		if (!fans.isEmpty()) {
			Collections.sort(fans, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			focusInfo = fans.get(0).optLong("time") + "," + nickname(fans.get(0).opt("fan"))
					+ (fans.size() > 1 ? " 等" + fans.size() + "人" : " ") + "关注了你";
		}
		c.ok(new JSONObject().put("commentInfo", commentInfo).put("focusInfo", focusInfo));
	}

	/** Others' comments on the member's videos made after since, newest first. */
	private static List<JSONObject> commentsOn(JSONObject member, long since) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject video : BackendServer.rows("videos", "memberId", member.opt("memberId"))) {
			for (JSONObject comment : BackendServer.rows("comments", "videoRecId", video.opt("videoRecId"))) {
				if (comment.optLong("time") > since && !comment.optString("memberId").equals(member.optString("memberId"))) {
					list.add(comment);
				}
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		return list;
	}

	private static String nickname(Object memberId) {
		JSONObject m = BackendServer.find("members", "memberId", memberId);
		return m == null ? "" : m.optString("nickname");
	}
}
