/*
 * Sends GET, POST, PUT and DELETE requests through one static AsyncHttpClient shared by every
 * caller of this class, so the client's settings and connections are shared too. Each method
 * passes its arguments straight to the client call of the same name, and the handler receives the
 * answer asynchronously, not on return.
 */
package com.albezo.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * The SDK's one asynchronous HTTP client.
 */
public class HttpClientWrapper {
	/**
	 * Created once when the class loads and never replaced.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	/**
	 * The overloads that take a context let the library cancel requests by that context.
	 */
	public static void get(Context context, String url, Header[] headers, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(context, url, headers, params, handler);
	}

	public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		client.post(context, url, entity, contentType, handler);
	}

	public static void post(Context context, String url, Header[] headers, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		client.post(context, url, headers, entity, contentType, handler);
	}

	public static void put(Context context, String url, Header[] headers, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
		client.put(context, url, headers, entity, contentType, handler);
	}

	/**
	 * Only headers are sent, with no body.
	 */
	public static void delete(Context context, String url, Header[] headers, AsyncHttpResponseHandler handler) {
		client.delete(context, url, headers, handler);
	}
}
