package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Member profiles: a member's info (and the signed-in member changing their nickname), follow counts,
 * the members followed and the fans, following and unfollowing, a member's videos and deleting one, and
 * the push-click count.
 */
final class Profiles {
	/** verifyState of a video still being transcoded; not counted in a member's video count. */
	private static final int TRANSFER = 4;

	static void routes() {
		BackendServer.on("/user/getUserInfo.do", c -> {
			JSONObject m = BackendServer.find("members", "memberId", c.param("memberId"));
			if (m == null) {
				c.fail(404, "用户不存在");
			} else {
				c.ok(BackendServer.member(m));
			}
		});
		BackendServer.on("/user/updateUserInfo.do", c -> {
			JSONObject me = c.member();
			String nickname = c.param("nickname");
			if (me == null) {
				c.fail(401, "请先登录");
			} else if (nickname == null || nickname.trim().isEmpty()) {
				c.fail(201, "昵称不能为空");
			} else {
				me.put("nickname", nickname.trim());
				c.ok(BackendServer.member(me));
			}
		});
		BackendServer.on("/focus/getFocusCount.do", c -> {
			String id = c.param("objMemberId");
			JSONObject me = c.member();
			int rel = 0;
			if (me != null) {
				rel = (follows(me.optString("memberId"), id) ? 1 : 0) | (follows(id, me.optString("memberId")) ? 2 : 0);
			}
			c.ok(new JSONObject().put("starCount", BackendServer.rows("follows", "fan", id).size())
					.put("fansCount", BackendServer.rows("follows", "star", id).size()).put("focusRel", rel));
		});
		BackendServer.on("/focus/getStar.do", c -> c.ok(c.page(people(c.param("memberId"), "fan", "star"))));
		BackendServer.on("/focus/getFans.do", c -> c.ok(c.page(people(c.param("memberId"), "star", "fan"))));
		BackendServer.on("/focus/add.do", c -> {
			JSONObject me = c.member();
			if (me == null) {
				c.fail(401, "请先登录");
				return;
			}
			String fan = me.optString("memberId");
			for (String star : String.valueOf(c.param("starStr")).split(",")) {
				star = star.trim();
				if (BackendServer.find("members", "memberId", star) == null || star.equals(fan)) {
					c.fail(404, "不能关注该用户");
					return;
				}
				if (!follows(fan, star)) {
					BackendServer.insert("follows", new JSONObject().put("fan", me.opt("memberId"))
							.put("star", Long.parseLong(star)).put("time", System.currentTimeMillis()));
				}
			}
			c.ok(null);
		});
		BackendServer.on("/focus/del.do", c -> {
			JSONObject me = c.member();
			if (me == null) {
				c.fail(401, "请先登录");
				return;
			}
			for (JSONObject f : BackendServer.rows("follows", "fan", me.opt("memberId"))) {
				if (f.optString("star").equals(c.param("star"))) {
					BackendServer.remove("follows", f);
				}
			}
			c.ok(null);
		});
		BackendServer.on("/video/searchPersonal.do", c -> {
			List<JSONObject> videos = BackendServer.rows("videos", "memberId", c.param("memberId"));
			Collections.sort(videos, (a, b) -> Long.compare(b.optLong("pubTime"), a.optLong("pubTime")));
			int count = 0;
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject v : videos) {
				count += v.optInt("verifyState") == TRANSFER ? 0 : 1;
				list.add(BackendServer.video(v));
			}
			c.ok(new JSONObject().put("count", count).put("videoList", c.page(list)));
		});
		BackendServer.on("/video/delVideoRec.do", c -> {
			JSONObject me = c.member();
			JSONObject v = BackendServer.find("videos", "videoRecId", c.param("videoRecId"));
			if (me == null) {
				c.fail(401, "请先登录");
			} else if (v == null || !v.optString("memberId").equals(me.optString("memberId"))) {
				c.fail(404, "视频不存在");
			} else {
				BackendServer.remove("videos", v);
				for (JSONObject comment : BackendServer.rows("comments", "videoRecId", v.opt("videoRecId"))) {
					BackendServer.remove("comments", comment);
				}
				c.ok(null);
			}
		});
		BackendServer.on("/stat/pushClick.do", c -> {
			JSONObject push = BackendServer.find("pushes", "pushId", c.param("pushId"));
			if (push == null) {
				c.fail(404, "推送不存在");
			} else {
				push.put("clicks", push.optInt("clicks") + 1);
				c.ok(null);
			}
		});
	}

	private static boolean follows(String fan, String star) {
		for (JSONObject f : BackendServer.rows("follows", "fan", fan)) {
			if (f.optString("star").equals(star)) {
				return true;
			}
		}
		return false;
	}

	/** The members on the other side of memberId's follows (where it is the side field), newest first. */
	private static List<JSONObject> people(String memberId, String side, String other) throws Exception {
		List<JSONObject> follows = BackendServer.rows("follows", side, memberId);
		Collections.sort(follows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject f : follows) {
			JSONObject m = BackendServer.find("members", "memberId", f.opt(other));
			if (m != null) {
				list.add(BackendServer.member(m).put("memberId", m.optString("memberId")));
			}
		}
		return list;
	}
}
