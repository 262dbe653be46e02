/*
 * Holds stored objects and multipart uploads only in static in-memory maps, unlike a real storage
 * service, so they are lost when the process ends, and BackendServer.reset, which reloads only db
 * and sessions, leaves them in place.
 */
package backend;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the cloud storage and the portal's upload calls. Hosts: upload-store.example (the bucket of the
 * portal's credentials, seed "cloud"), bucket.storage.example and bucket.cdn.storage.example (the
 * other buckets: seed "buckets"). A PUT or POST is signed "accessKey:signature:expires", the
 * signature being the Base64 HMAC-SHA1, by the bucket's secret, of "method\nbucket\nobject\nexpires\n".
 * Multipart upload: POST ?uploads answers zone and upload ID, PUT ?uploadid&partnumber (from 0)
 * stores a block, POST ?uploadid with {"partcount"} joins them into the object; GET ?uploadstatus,
 * GET ?uploadid&lastpart, DELETE ?uploads (the uploads and the object). A PUT without a query
 * stores the body, or with x-bs2-copy-source-if-match copies an object of that SHA-1.
 */
public final class Storage {
	private static final String UPLOAD_HOST = "upload-store.example";
	/** Bucket to object name to bytes. */
	public static final Map<String, Map<String, byte[]>> objects = new HashMap<String, Map<String, byte[]>>();
	/** Upload ID to its upload. */
	public static final Map<String, Upload> uploads = new HashMap<String, Upload>();

	public static final class Upload {
		public final String bucket;
		public final String name;
		public final TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
		boolean complete;

		Upload(String bucket, String name) {
			this.bucket = bucket;
			this.name = name;
		}
	}

	public static void routes() {
		BackendServer.onHost(UPLOAD_HOST, Storage::serve);
		BackendServer.onHost(".storage.example", Storage::serve);
		BackendServer.on("/video/getCode.do", c -> {
			if (c.member() == null) {
				c.fail(401, "请先登录");
			} else {
				c.ok(BackendServer.db.getJSONObject("cloud"));
			}
		});
		BackendServer.on("/video/addRec.do", Storage::addRec);
	}

	/** The objects of the bucket. */
	public static Map<String, byte[]> bucket(String name) {
		Map<String, byte[]> bucket = objects.get(name);
		if (bucket == null) {
			objects.put(name, bucket = new HashMap<String, byte[]>());
		}
		return bucket;
	}

	private static String videoBucket() {
		return BackendServer.db.optJSONObject("cloud").optString("bucketName");
	}

	private static void serve(Call c) throws Exception {
		String host = c.host();
		String bucket = host.equals(UPLOAD_HOST) ? videoBucket() : host.substring(0, host.indexOf('.'));
		String name = c.path().substring(1);
		String method = c.method();
		Map<String, byte[]> store = bucket(bucket);
		String id = c.param("uploadid");
		Upload up = id == null ? null : uploads.get(id);
		JSONObject answer = new JSONObject();
		if (!method.matches("GET|DELETE") && !signed(c, bucket, name)) {
			c.send(403, null, "bad signature".getBytes());
			return;
		} else if (method.equals("POST") && c.param("uploads") != null) {
			id = UUID.randomUUID().toString();
			uploads.put(id, new Upload(bucket, name));
			answer.put("zone", host).put("uploadid", id);
		} else if (c.param("uploadstatus") != null) {
			for (Map.Entry<String, Upload> e : uploads.entrySet()) {
				if (e.getValue().bucket.equals(bucket) && e.getValue().name.equals(name)) {
					answer.put(e.getKey(), e.getValue().complete ? "complete" : "uploading");
				}
			}
		} else if (method.equals("DELETE")) {
			uploads.values().removeIf(u -> u.bucket.equals(bucket) && u.name.equals(name));
			store.remove(name);
		} else if (id != null && (up == null || up.complete || !up.bucket.equals(bucket) || !up.name.equals(name))) {
			c.send(404, null, "no such upload".getBytes());
			return;
		} else if (up != null && method.equals("PUT")) {
			up.parts.put(c.intParam("partnumber", -1), c.body());
		} else if (up != null && method.equals("GET")) {
			answer.put("partnumber", up.parts.isEmpty() ? -1 : up.parts.lastKey());
		} else if (up != null) {
			int count = new JSONObject(new String(c.body(), "UTF-8")).getInt("partcount");
			if (up.parts.size() != count || count > 0 && up.parts.lastKey() != count - 1) {
				c.send(400, null, "parts missing".getBytes());
				return;
			}
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : up.parts.values()) {
				joined.write(part);
			}
			store.put(name, joined.toByteArray());
			up.parts.clear();
			up.complete = true;
		} else if (method.equals("PUT") && c.header("x-bs2-copy-source-if-match") == null) {
			store.put(name, c.body());
		} else if (method.equals("PUT")) {
			byte[] source = null;
			for (byte[] bytes : store.values()) {
				if (DigestUtils.sha1Hex(bytes).equals(c.header("x-bs2-copy-source-if-match"))) {
					source = bytes;
				}
			}
			if (source == null) {
				c.send(404, null, "no such object".getBytes());
				return;
			}
			store.put(name, source);
		} else if (store.containsKey(name)) {
			c.send(200, "application/octet-stream", store.get(name));
			return;
		} else {
			c.send(404, null, "no such object".getBytes());
			return;
		}
		c.send(200, "application/json", answer.toString().getBytes("UTF-8"));
	}

	private static boolean signed(Call c, String bucket, String name) throws Exception {
		JSONObject keys = BackendServer.db.getJSONObject("cloud");
		if (!keys.getString("bucketName").equals(bucket)) {
			keys = BackendServer.find("buckets", "bucketName", bucket);
		}
		String[] auth = String.valueOf(c.header("Authorization")).split(":");
		if (keys == null || auth.length < 2 || !auth[0].equals(keys.getString("accessKey"))) {
			return false;
		}
		String expires = auth.length > 2 ? auth[2] : "";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(keys.getString("accessSecret").getBytes("UTF-8"), "HmacSHA1"));
		byte[] sign = mac.doFinal((c.method() + "\n" + bucket + "\n" + name + "\n" + expires + "\n").getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(sign).equals(auth[1]);
	}

	/** Makes an uploaded video a video of the member. */
	private static void addRec(Call c) throws Exception {
		JSONObject member = c.member();
		String mp4 = String.valueOf(c.param("mp4"));
		if (member == null) {
			c.fail(401, "请先登录");
		} else if (!mp4.startsWith("http://" + UPLOAD_HOST + "/") || !bucket(videoBucket()).containsKey(mp4.substring(mp4.lastIndexOf('/') + 1))) {
			c.fail(404, "视频文件不存在");
		} else {
			JSONObject video = new JSONObject();
			video.put("videoRecId", BackendServer.nextId("videos", "videoRecId"));
			video.put("memberId", member.get("memberId"));
			video.put("gameId", c.intParam("gameId", 0));
			video.put("title", c.param("title"));
			video.put("mp4", mp4);
			video.put("time", c.intParam("time", 0));
			video.put("frontCamera", c.intParam("frontCamera", 0));
			video.put("rotate", c.intParam("rotate", 0));
			video.put("playCount", 0);
			video.put("pubTime", System.currentTimeMillis());
			video.put("verifyState", 1);
			BackendServer.insert("videos", video);
			c.ok(video);
		}
	}
}
