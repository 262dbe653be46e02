// Stand-in for the maker's Netroid HTTP library: runs requests over HttpURLConnection on a small pool, keeps a
// response cache keyed by URL (used when force-update is off) and the session cookies, and calls the
// listeners on the main looper.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {
	private static final String TAG = "Netroid";
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };

	private final Map<String, NetworkResponse> mCache = new ConcurrentHashMap<String, NetworkResponse>();
	private final Map<String, HttpCookie> mCookies = new LinkedHashMap<String, HttpCookie>();
	private final ExecutorService mExecutor;

	public RequestQueue(int threadPoolSize) {
		mExecutor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public <T> Request<T> add(final Request<T> request) {
		final Listener<T> listener = request.getListener();
		if (listener != null) {
			Runnable pre = new Runnable() {
				@Override
				public void run() {
					listener.onPreExecute();
				}
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				pre.run();
			} else {
				new Handler(Looper.getMainLooper()).post(pre);
			}
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				NetroidError error = null;
				boolean get = request.getMethod() == Request.Method.GET;
				// The cache is an unbounded in-memory map with no expiry, so once a GET succeeds,
				// any later request for that URL with force-update off gets the same answer for
				// the queue's lifetime, unlike Netroid, whose cached entries expire after the time
				// a request sets.
				NetworkResponse response = get && !request.isForceUpdate() ? mCache.get(request.getUrl()) : null;
				boolean cached = response != null;
				try {
					if (!cached) {
						response = perform(request);
					}
					result = request.parseNetworkResponse(response);
					if (get && !cached) {
						mCache.put(request.getUrl(), response);
					}
				} catch (NetroidError e) {
					Log.w(TAG, request.getUrl() + " " + e);
					error = e;
				} catch (RuntimeException e) {
					Log.w(TAG, request.getUrl(), e);
					error = new NetroidError(e);
				}
				deliver(request, result, error);
			}
		});
		return request;
	}

	private <T> void deliver(final Request<T> request, final T result, final NetroidError error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Listener<T> listener = request.getListener();
				if (listener == null) {
					return;
				}
				if (request.isCanceled()) {
					listener.onCancel();
				} else if (error == null) {
					listener.onSuccess(result);
				} else {
					listener.onError(error);
				}
				listener.onFinish();
			}
		});
	}

	private NetworkResponse perform(Request<?> request) throws NetroidError {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setUseCaches(false);
			conn.setRequestMethod(METHODS[request.getMethod()]);
			for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
			String cookie = cookieHeader();
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			byte[] body = request.getBody();
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", request.getBodyContentType());
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			byte[] data = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
			Map<String, List<String>> headers = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
					keepCookies(e.getValue());
				}
			}
			NetworkResponse response = new NetworkResponse(code, data, headers);
			if (code < 200 || code > 299) {
				throw new NetroidError(response);
			}
			return response;
		} catch (IOException e) {
			throw new NetroidError(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	/** Cookies are kept by name for every host; an expired one is dropped. */
	private synchronized void keepCookies(List<String> setCookies) {
		for (String header : setCookies) {
			try {
				for (HttpCookie c : HttpCookie.parse(header)) {
					if (c.hasExpired()) {
						mCookies.remove(c.getName());
					} else {
						mCookies.put(c.getName(), c);
					}
				}
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "bad cookie " + header);
			}
		}
	}

	private synchronized String cookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (HttpCookie c : mCookies.values()) {
			sb.append(sb.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
