package com.albezo.interfacefile;

import android.content.Context;

import com.albezo.model.RequestInfo;
import com.albezo.task.DeleteTask;
import com.albezo.task.UploadTask;
import com.albezo.utils.ConverUtil;

import java.io.InputStream;

/**
 * Entry of the cloud storage SDK: block upload and delete of a file.
 */
public class FileHttpRequest {

	public void setContext(Context context) {
		ConverUtil.context = context.getApplicationContext();
	}

	/** Starts the upload; the task returned can be suspended. */
	public UploadTask uploadFile(String url, InputStream ins, RequestInfo info, IAsyncHttpResponse response) {
		UploadTask task = new UploadTask(url, ins, info);
		task.run(response);
		return task;
	}

	public void delFile(String url, RequestInfo info, IAsyncHttpResponse response) {
		new DeleteTask(url, info).run(response != null ? response : new FileAsyncHttpResponseHandler());
	}
}
