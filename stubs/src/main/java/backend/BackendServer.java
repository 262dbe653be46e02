package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend servers: videoapp.example, api.example, portal.example,
 * portal-api.example, shijie.example, video.example and the storage hosts (upload-store.example,
 * storage.example, bucket.storage.example). One HTTP server on 127.0.0.1:80 (stubs/hosts maps the
 * names there) with in-memory state seeded from seed.json. Each area (accounts, videos, comments,
 * follows, push and tips, uploads) is one class whose routes() registers its handlers with on() or
 * onHost(); AREAS lists them.
 */
public final class BackendServer {
	/** The areas' route registrations, e.g. Accounts::routes. */
	private static final Runnable[] AREAS = { Accounts::routes, Storage::routes, Games::routes, Tips::routes,
			VideoPage::routes, Profiles::routes };
	private static final String KEY = "backend.server";

	/** The state: seed.json's tables (members, games, videos, comments, follows, pushes, tips) and cloud. */
	public static JSONObject db;
	/** Session cookie value to memberId. */
	static final Map<String, Object> sessions = new HashMap<String, Object>();
	private static final Map<String, Handler> paths = new HashMap<String, Handler>();
	private static final Map<String, Handler> hosts = new LinkedHashMap<String, Handler>();
	private static Runnable stopper;

	public interface Handler {
		void handle(Call c) throws Exception;
	}

	/** Serves the path (on any host). */
	public static void on(String path, Handler h) {
		paths.put(path, h);
	}

	/** Serves every path of the hosts ending with suffix, e.g. ".storage.example"; checked before the paths. */
	public static void onHost(String suffix, Handler h) {
		hosts.put(suffix, h);
	}

	/**
	 * Starts the server unless it already serves. Each Robolectric sandbox loads its own copy of this
	 * class with its own state; the copy that starts last takes the port over. Waits while another
	 * process holds port 80.
	 */
	public static synchronized void start() throws Exception {
		if (stopper != null && System.getProperties().get(KEY) == stopper) {
			return;
		}
		Runnable other = (Runnable) System.getProperties().get(KEY);
		if (other != null) {
			other.run();
		}
		if (db == null) {
			reset();
			for (Runnable area : AREAS) {
				area.run();
			}
		}
		final HttpServer server = bind();
		server.createContext("/", BackendServer::dispatch);
		server.start();
		stopper = () -> server.stop(0);
		System.getProperties().put(KEY, stopper);
	}

	/** Back to the seed: state reloaded, sessions ended. */
	public static synchronized void reset() throws Exception {
		db = new JSONObject(new String(BackendServer.class.getResourceAsStream("seed.json").readAllBytes(), "UTF-8"));
		sessions.clear();
	}

	private static HttpServer bind() throws Exception {
		for (int i = 0;; i++) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				if (i == 0) {
					System.err.println("backend: port 80 is busy, waiting for it");
				}
				Thread.sleep(1000);
			}
		}
	}

	private static void dispatch(HttpExchange x) {
		Call c = new Call(x);
		try {
			synchronized (BackendServer.class) {
				route(c).handle(c);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				c.reply(500, 500, String.valueOf(e), null);
			} catch (Exception ignored) {
			}
		}
		x.close();
	}

	private static Handler route(Call c) {
		for (Map.Entry<String, Handler> e : hosts.entrySet()) {
			if (c.host().endsWith(e.getKey())) {
				return e.getValue();
			}
		}
		Handler h = paths.get(c.path());
		return h != null ? h : k -> k.reply(404, 404, "no such path: " + k.path(), null);
	}

	public static JSONArray table(String name) {
		return db.optJSONArray(name);
	}

	/** The rows of table whose field equals value (compared as text); every row for a null field. */
	public static List<JSONObject> rows(String table, String field, Object value) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++) {
			JSONObject row = t.optJSONObject(i);
			if (field == null || String.valueOf(value).equals(row.optString(field))) {
				list.add(row);
			}
		}
		return list;
	}

	/** The first row of table whose field equals value, or null. */
	public static JSONObject find(String table, String field, Object value) {
		List<JSONObject> list = rows(table, field, value);
		return list.isEmpty() ? null : list.get(0);
	}

	/** One more than the largest id in field. */
	public static int nextId(String table, String field) {
		int max = 0;
		for (JSONObject row : rows(table, null, null)) {
			max = Math.max(max, row.optInt(field));
		}
		return max + 1;
	}

	public static void insert(String table, JSONObject row) {
		table(table).put(row);
	}

	public static void remove(String table, JSONObject row) {
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++) {
			if (t.opt(i) == row) {
				t.remove(i);
				return;
			}
		}
	}

	/** The member as the app sees it (no phone, no password). */
	public static JSONObject member(JSONObject m) throws JSONException {
		return new JSONObject(m, new String[] {"memberId", "nickname", "photo", "location", "isAnchor"});
	}

	/** A video as the app reads it: with its author, game and comment count; the stream is video.example's unless set. */
	public static JSONObject video(JSONObject v) throws JSONException {
		JSONObject m = find("members", "memberId", v.opt("memberId"));
		JSONObject game = find("games", "gameId", v.opt("gameId"));
		int id = v.optInt("videoRecId");
		String mp4 = v.optString("mp4", "http://video.example/video/" + id + ".mp4");
		return new JSONObject().put("videoRecId", id).put("memberId", v.opt("memberId"))
				.put("nickname", m == null ? "" : m.optString("nickname")).put("photo", m == null ? "" : m.optString("photo"))
				.put("gameName", game == null ? "" : game.optString("gameName")).put("title", v.optString("title"))
				.put("firstFrame", v.optString("firstFrame")).put("mp4", mp4).put("m3u8", v.optString("m3u8", mp4))
				.put("commentCount", rows("comments", "videoRecId", id).size())
				.put("verifyState", v.optInt("verifyState")).put("pubTime", v.optLong("pubTime"));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend: serving on 127.0.0.1:80");
	}
}
