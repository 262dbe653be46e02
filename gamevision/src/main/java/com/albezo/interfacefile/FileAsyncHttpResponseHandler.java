package com.albezo.interfacefile;

/**
 * A response that ignores every callback; subclasses override the ones they need.
 */
public class FileAsyncHttpResponseHandler implements IAsyncHttpResponse {
	public void onStart() {
	}

	public void onFinish() {
	}

	public void onProgress(int currentSize, int totalSize) {
	}

	public void onSuccess(int statusCode, byte[] response) {
	}

	public void onFailure(int statusCode, byte[] response) {
	}

	public void onSuspend(int statusCode, byte[] response) {
	}

	public void onM3u8Success(int statusCode, byte[] response) {
	}

	public void onM3u8Failure(int statusCode, byte[] response) {
	}
}
