/*
 * Abstract async HTTP response handler that carries the LocalVideo it belongs to, so subclasses
 * can tell which upload a callback concerns.
 */
package com.duowan.gamevision.net.upload;

import com.duowan.gamevision.bean.LocalVideo;
import com.albezo.interfacefile.IAsyncHttpResponse;

public abstract class UploadResponse implements IAsyncHttpResponse {

	private LocalVideo mVideo;
	
	public UploadResponse(LocalVideo video) {
		mVideo = video;
	}
	
	public LocalVideo getVideo() {
		return mVideo;
	}
	
	public void setVideo(LocalVideo video) {
		mVideo = video;
	}
}
