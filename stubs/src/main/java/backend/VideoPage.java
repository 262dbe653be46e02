package backend;

import org.json.JSONObject;

import java.util.List;

/**
 * Backend stand-in area: the video page's calls on videoapp.example - a video's info, its play count, its
 * comments page by page (newest first) and a new comment or reply from the signed-in member.
 */
final class VideoPage {
	private VideoPage() {
	}

	static void routes() {
		BackendServer.on("/video/getVideoRecInfo.do", c -> {
			JSONObject v = BackendServer.find("videos", "videoRecId", c.param("videoRecId"));
			if (v == null) {
				c.fail(404, "视频不存在或已删除");
				return;
			}
			c.ok(BackendServer.video(v));
		});
		BackendServer.on("/video/updatePlayCount.do", c -> {
			JSONObject v = BackendServer.find("videos", "videoRecId", c.param("videoRecId"));
			if (v == null) {
				c.fail(404, "视频不存在或已删除");
			} else {
				v.put("playCount", v.optInt("playCount") + 1);
				c.ok(v.optInt("playCount"));
			}
		});
		BackendServer.on("/comment/getComment.do", c -> {
			List<JSONObject> rows = BackendServer.rows("comments", "videoRecId", c.param("videoRecId"));
			rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			for (int i = 0; i < rows.size(); i++) {
				JSONObject row = new JSONObject(rows.get(i).toString());
				JSONObject m = BackendServer.find("members", "memberId", row.opt("memberId"));
				row.put("nickname", m == null ? "" : m.optString("nickname")).put("photo", m == null ? "" : m.optString("photo"));
				JSONObject related = row.optInt("relatedId") == 0 ? null : BackendServer.find("comments", "commentId", row.opt("relatedId"));
				JSONObject rm = related == null ? null : BackendServer.find("members", "memberId", related.opt("memberId"));
				row.put("relatedNickname", rm == null ? "" : rm.optString("nickname"));
				rows.set(i, row);
			}
			c.ok(new JSONObject().put("commentCount", rows.size()).put("pageIndex", Math.max(1, c.intParam("pageIndex", 1)))
					.put("list", c.page(rows)));
		});
		BackendServer.on("/comment/addComment.do", c -> {
			JSONObject me = c.member();
			JSONObject v = BackendServer.find("videos", "videoRecId", c.param("videoRecId"));
			int relatedId = c.intParam("relatedId", 0);
			String content = c.param("content") == null ? "" : c.param("content").trim();
			if (me == null) {
				c.fail(401, "请先登录");
			} else if (v == null) {
				c.fail(404, "视频不存在或已删除");
			} else if (relatedId != 0 && BackendServer.find("comments", "commentId", relatedId) == null) {
				c.fail(404, "评论不存在");
			} else if (content.isEmpty()) {
				c.fail(400, "评论内容不能为空");
			} else {
				int id = BackendServer.nextId("comments", "commentId");
				BackendServer.insert("comments", new JSONObject().put("commentId", id).put("videoRecId", v.opt("videoRecId"))
						.put("memberId", me.opt("memberId")).put("objMemberId", c.intParam("objMemberId", 0))
						.put("content", content).put("relatedId", relatedId).put("time", System.currentTimeMillis()));
				c.ok(id);
			}
		});
	}
}
