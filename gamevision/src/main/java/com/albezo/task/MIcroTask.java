/*
 * Sends a whole input stream as one signed PUT to a fixed URL and relays the result. The
 * constructor stores the target, the stream and the request info. run builds the Authorization,
 * Date, Host and Content-Type headers from that info and sends the stream as the body. It reports
 * status and body to the response passed to run, not to the one stored by the constructor. suspend
 * does nothing, so a started request can't be paused through this class.
 */
package com.albezo.task;

import android.content.Context;
import android.util.Log;

import com.albezo.interfacefile.IAsyncHttpResponse;
import com.albezo.interfacefile.ITypeEnum;
import com.albezo.model.RequestInfo;
import com.albezo.utils.CloudConstant;
import com.albezo.utils.ConverUtil;
import com.albezo.utils.HttpClientWrapper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.InputStream;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class MIcroTask implements ITask, ITypeEnum {
	private static final String TAG = "GameVision_CloudSdk_MIcroTask";
	Context mContext;
	RequestInfo info;
	IAsyncHttpResponse mRespone;
	String url;
	InputStream ins;
	public MIcroTask(Context context, String url, InputStream ins, RequestInfo info, IAsyncHttpResponse response) {
		this.info = info;
		this.mRespone = response;
		this.mContext = context;
		this.url = url;
		this.ins = ins;
	}

	@Override
	public void run(final IAsyncHttpResponse response) {
		CloudConstant.GetInetAddress(info.getHost());
		// The Date header is built on each run, so a repeated run is stamped with its own time.
		BasicHeader[] headers = {
				new BasicHeader("Authorization", info.getPutAuthorization()),
				new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
				new BasicHeader("Host", info.getHost()),
				new BasicHeader("Content-Type", info.getContentType()) };
		Log.d(TAG, "url: " + url);
		HttpClientWrapper.put(mContext, url, headers, ConverUtil.inputStream2HttpEntity(ins), info.getContentType(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				response.onSuccess(statusCode, responseBody);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e(TAG, "error: " + error.getMessage() + error.toString());
				// Unlike FindTask, a failure forwards the server's response body rather than the
				// error text; the error itself is only logged.
				response.onFailure(statusCode, responseBody);
			}
		});		
	}

	@Override
	public void suspend(final IAsyncHttpResponse response) {
		
	}

}
