/*
 * Callbacks a cloud storage task reports through; FileAsyncHttpResponseHandler implements each as
 * empty so callers override only some.
 */
package com.albezo.interfacefile;

/**
 * Callbacks of a cloud storage task.
 */
public interface IAsyncHttpResponse {
	void onStart();

	void onFinish();

	void onProgress(int currentSize, int totalSize);

	void onSuccess(int statusCode, byte[] response);

	void onFailure(int statusCode, byte[] response);

	void onSuspend(int statusCode, byte[] response);

	void onM3u8Success(int statusCode, byte[] response);

	void onM3u8Failure(int statusCode, byte[] response);
}
