/*
 * Sends an HTTP DELETE for the resource described by a RequestInfo and relays the outcome to an
 * IAsyncHttpResponse callback. The constructor stores the base URL and request info. run derives
 * the delete URL through RequestInfoWrapper and sends it through HttpClientWrapper with the fixed
 * headers. Success passes the status and body through, while failure passes the status with the
 * exception text.
 */
package com.albezo.task;

import android.content.Context;

import com.albezo.interfacefile.IAsyncHttpResponse;
import com.albezo.interfacefile.ITypeEnum;
import com.albezo.model.RequestInfo;
import com.albezo.model.RequestInfoWrapper;
import com.albezo.utils.ConverUtil;
import com.albezo.utils.HttpClientWrapper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DeleteTask implements ITask, ITypeEnum {
	private Context context;
	private RequestInfo params = null;
	private String url = "";
	/**
	 * Built once per task, so the Date header carries the construction time, not the send time.
	 */
	private BasicHeader[] mheaders = { new BasicHeader("Authorization", "YSS"),
			new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
			new BasicHeader("AccessId", "Signature") };

	public DeleteTask(String url, RequestInfo params) {
		this.url = url;
		this.params = params;
	}
	
	public void run(final IAsyncHttpResponse response) {
		doDelete(url, params, response);
	}

	/**
	 * Does nothing, so a delete that has already been sent cannot be paused or cancelled through
	 * this task.
	 */
	public void suspend(final IAsyncHttpResponse response) {

	}
	
	private void doDelete(String url, RequestInfo params, final IAsyncHttpResponse response) {
		String deleteUrl = RequestInfoWrapper.deleteUrl(url, params);
		// A null context goes to the wrapper, and the response headers are dropped in both
		// callbacks.
		HttpClientWrapper.delete(null, deleteUrl, mheaders, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				response.onSuccess(statusCode, responseBody);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Callers get the exception's text, not the server's response body.
				response.onFailure(statusCode, error.toString().getBytes());
			}
		});
	}
}
