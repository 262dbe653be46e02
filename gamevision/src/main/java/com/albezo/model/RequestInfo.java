/*
 * Plain holder for the parameters of one cloud storage request, read by the URL and signature
 * builders. Only the first six string fields have setters; requestParam, supportM3U8, videoHandle
 * and m3u8URL have getters only and so keep their defaults of null or false.
 */
package com.albezo.model;

import org.apache.http.HttpEntity;

/**
 * What a cloud storage request needs: bucket, object name, type, host and signatures.
 */
public class RequestInfo {
	private String bucketName;
	private String fileName;
	private String contentType;
	private String host;
	private String putAuthorization;
	private String postAuthorization;
	private HttpEntity requestParam;
	private boolean supportM3U8;
	private String videoHandle;
	private String m3u8URL;

	/**
	 * Returns bucketName; findStatusUrl puts it in front of the host, so "b" and "h" give the host
	 * name "b.h".
	 */
	public String getBuckerName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The object name goes right after the host in every upload URL, so it is used as given, with
	 * no escaping.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPutAuthorization() {
		return putAuthorization;
	}

	public void setPutAuthorization(String putAuthorization) {
		this.putAuthorization = putAuthorization;
	}

	public String getPostAuthorization() {
		return postAuthorization;
	}

	public void setPostAuthorization(String postAuthorization) {
		this.postAuthorization = postAuthorization;
	}

	/** Body of the init request; none unless set. */
	public HttpEntity getRequestParam() {
		return requestParam;
	}

	public boolean getSupportM3U8() {
		return supportM3U8;
	}

	public String getVideoHandle() {
		return videoHandle;
	}

	public String getM3u8URL() {
		return m3u8URL;
	}
}
