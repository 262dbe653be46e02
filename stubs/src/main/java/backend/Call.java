package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One request to the backend stand-in (see BackendServer) with what every endpoint needs: its
 * parameters, the member of its session cookie, the JSON envelope reply and paging.
 */
public final class Call {
	public static final String COOKIE = "session";

	private final HttpExchange x;
	private Map<String, String> params;
	private byte[] body;
	private boolean sent;

	Call(HttpExchange x) {
		this.x = x;
	}

	/** The Host header without its port. */
	public String host() {
		String h = header("Host");
		return h == null ? "" : h.replaceFirst(":\\d+$", "");
	}

	public String path() {
		return x.getRequestURI().getPath();
	}

	public String method() {
		return x.getRequestMethod();
	}

	public String header(String name) {
		return x.getRequestHeaders().getFirst(name);
	}

	public byte[] body() throws IOException {
		if (body == null) {
			body = x.getRequestBody().readAllBytes();
		}
		return body;
	}

	/** A query or url-encoded form parameter, decoded; "" for a bare name (?uploads); null when absent. */
	public String param(String name) throws IOException {
		if (params == null) {
			params = new HashMap<String, String>();
			parse(x.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body(), "UTF-8"));
			}
		}
		return params.get(name);
	}

	private void parse(String s) throws IOException {
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				} else if (i < 0) {
					params.put(URLDecoder.decode(kv, "UTF-8"), "");
				}
			}
		}
	}

	public int intParam(String name, int def) throws IOException {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The page of rows that pageIndex (from 1, default 1) and pageSize (default 10) ask for. */
	public JSONArray page(List<JSONObject> rows) throws IOException {
		int size = Math.max(1, intParam("pageSize", 10));
		int from = (Math.max(1, intParam("pageIndex", 1)) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = from; i < rows.size() && i < from + size; i++) {
			page.put(rows.get(i));
		}
		return page;
	}

	private String session() {
		String cookies = header("Cookie");
		if (cookies != null) {
			for (String kv : cookies.split(";")) {
				kv = kv.trim();
				if (kv.startsWith(COOKIE + "=")) {
					return kv.substring(COOKIE.length() + 1);
				}
			}
		}
		return null;
	}

	/** The member row of the session cookie, or null when not logged in. */
	public JSONObject member() {
		Object id = BackendServer.sessions.get(session());
		return id == null ? null : BackendServer.find("members", "memberId", id);
	}

	/** Starts a session for the member: this reply sets its cookie. */
	public void login(JSONObject member) {
		String sid = UUID.randomUUID().toString();
		BackendServer.sessions.put(sid, member.opt("memberId"));
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
	}

	/** Ends the session: this reply expires its cookie. */
	public void logout() {
		BackendServer.sessions.remove(session());
		x.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Max-Age=0; Path=/");
	}

	/** The envelope with status 200 and the data (a JSONObject, JSONArray, or value; null leaves it out). */
	public void ok(Object data) throws Exception {
		reply(200, 200, "ok", data);
	}

	/** The envelope with an error status (not 200) and the message the app shows; HTTP 200. */
	public void fail(int status, String message) throws Exception {
		reply(200, status, message, null);
	}

	public void reply(int httpCode, int status, String message, Object data) throws Exception {
		JSONObject o = new JSONObject();
		o.put("status", status);
		o.put("message", message);
		o.putOpt("data", data);
		send(httpCode, "application/json;charset=UTF-8", o.toString().getBytes("UTF-8"));
	}

	/** A raw reply; only the first reply of a call is sent. */
	public void send(int httpCode, String type, byte[] bytes) throws IOException {
		if (sent) {
			return;
		}
		sent = true;
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		x.sendResponseHeaders(httpCode, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
	}
}
