/*
 * Runs BasicRequest against an in-process HTTP server that answers in a status/message/data JSON
 * envelope. The test checks how a non-200 status in the body becomes an error, that the cookie set
 * by /login is sent on later requests, and what the error looks like once the server is gone. The
 * run helper executes a request and pumps the main looper until the listener's onFinish fires,
 * because callbacks are delivered there.
 */
package com.duowan.gamevision.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duowan.gamevision.net.RequestParameters;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class BasicRequestTest {

	/** Answers in the backend's envelope: 199 without the session cookie that /login sets. */
	private static HttpServer server() throws IOException {
		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				String body;
				if (ex.getRequestURI().getPath().equals("/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
					body = "{\"status\":200,\"message\":\"ok\",\"data\":{\"memberId\":7}}";
				} else if (cookie != null && cookie.contains("sid=s1")) {
					// The server echoes the Cookie header as data, so the test sees exactly what
					// cookie the client sent.
					body = "{\"status\":200,\"data\":\"" + cookie + "\"}";
				} else {
					body = "{\"status\":199,\"message\":\"号码未注册\"}";
				}
				byte[] bytes = body.getBytes("UTF-8");
				// The HTTP status is always 200 and any failure sits only in the body's status
				// field, so an error here means the client read the envelope.
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Keeps whichever callback arrived; finished is set at the end of every request, whether it
	 * succeeded or failed.
	 */
	private static class Result extends Listener<Respond> {
		Respond respond;
		NetroidError error;
		boolean finished;

		@Override
		public void onSuccess(Respond response) {
			respond = response;
		}

		@Override
		public void onError(NetroidError e) {
			error = e;
		}

		@Override
		public void onFinish() {
			finished = true;
		}
	}

	private static Result run(String url, RequestParameters params) throws InterruptedException {
		Result result = new Result();
		(params == null ? new BasicRequest<Respond>(url, result) : new BasicRequest<Respond>(url, params, result)).execute();
		// Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each pass and
		// returning early once finished; on timeout the fields stay null.
		for (int i = 0; i < 1000 && !result.finished; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	@Test
	public void errorStatusBecomesMessageAndSessionCookieIsSentBack() throws Exception {
		HttpServer server = server();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Result r = run(base + "/who", null);
			// A body status of 199 is turned into an error whose message is the body's message.
			assertEquals(199, BasicRequest.toRespond(r.error).getStatus());
			assertEquals("号码未注册", BasicRequest.toMessage(r.error));
			assertEquals("号码未注册", r.error.getMessage());

			RequestParameters params = new RequestParameters();
			params.add("phone", "13800000000");
			assertEquals(7, ((org.json.JSONObject) run(base + "/login", params).respond.getData()).getInt("memberId"));
			// The cookie from /login is kept by the client and sent with the next request, so the
			// server echoes sid=s1 as data.
			assertEquals("sid=s1", run(base + "/who", null).respond.getData());
		} finally {
			server.stop(0);
		}
		// With the server stopped the connection fails, so the error carries no network response
		// and toMessage gives null.
		Result r = run(base + "/who", null);
		assertNull(r.error.networkResponse);
		assertNull(BasicRequest.toMessage(r.error));
	}
}
