/*
 * Runs GET queries about an upload: the stored status of a file, or the last block recorded for an
 * upload ID. The FindType given at construction picks which one. run dispatches on that type. Each
 * query passes the raw body to the caller's IAsyncHttpResponse on success, and the error's text on
 * failure. UploadTask also calls the two query methods directly when it resumes an upload.
 */
package com.albezo.task;

import android.content.Context;

import com.albezo.interfacefile.IAsyncHttpResponse;
import com.albezo.interfacefile.ITypeEnum;
import com.albezo.model.RequestInfo;
import com.albezo.model.RequestInfoWrapper;
import com.albezo.model.StateRecord;
import com.albezo.utils.ConverUtil;
import com.albezo.utils.HttpClientWrapper;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class FindTask implements ITask, ITypeEnum {
	private Context context;
	private RequestInfo params = null;
	private String host = "";
	private ITypeEnum.FindType type;
	/**
	 * Built once per instance, so the Date header carries the time the task was created, not the
	 * time of each request; only findState sends these headers.
	 */
	private BasicHeader[] mheaders = { new BasicHeader("Authorization", "YSS"),
			new BasicHeader("Date", ConverUtil.date2GMTString(new Date())),
			new BasicHeader("AccessId", "Signature") };

	public FindTask(String host, RequestInfo params, ITypeEnum.FindType type) {
		this.host = host;
		this.type = type;
		this.params = params;
	}

	/**
	 * A type other than the two handled here returns without a request or any callback.
	 */
	public void run(final IAsyncHttpResponse response) {
		if (type == ITypeEnum.FindType.FIND_FILE_STATUS) {
			findState(response);
		} else if (type == ITypeEnum.FindType.FIND_LASTBLOCK_ID) {
			findLastPartID(response);
		}
	}

	public void suspend(final IAsyncHttpResponse response) {

	}

	/**
	 * 查询文件的上传状态
	 * @param response
	 */
	public void  findState(final IAsyncHttpResponse response) {
		String url = RequestInfoWrapper.findStatusUrl(host, params);
		HttpClientWrapper.get(null, url, mheaders, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				response.onSuccess(statusCode, responseBody);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				response.onFailure(statusCode, error.toString().getBytes());
			}
		});
	}
	/**
	 * 通过上传ID查询最后一个数据块是哪一块
	 * @param response
	 */
	public void findLastPartID(final IAsyncHttpResponse response) {
		// The upload ID is looked up in StateRecord by file name, so a record for this file must
		// exist before this query; this request sends no custom headers.
		String uploadID = StateRecord.getInstance().getUploadID(params.getFileName());
		String url = RequestInfoWrapper.findLastPartUrl(host, uploadID, params);
		HttpClientWrapper.get(null, url, null, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				response.onSuccess(statusCode, responseBody);				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				response.onFailure(statusCode, error.toString().getBytes());
			}
		});
	}
}
