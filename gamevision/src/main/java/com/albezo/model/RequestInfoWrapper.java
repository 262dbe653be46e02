package com.albezo.model;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * URLs of the multipart upload (init at the upload host, then blocks, complete and last part at the
 * zone it answers, status at the bucket host) and the request signature.
 */
public class RequestInfoWrapper {

	public static String uploadUrl(String zone, String uploadId, RequestInfo params, int index) {
		return completeUrl(zone, uploadId, params) + "&partnumber=" + index;
	}

	public static String completeUrl(String zone, String uploadId, RequestInfo params) {
		return "http://" + zone + "/" + params.getFileName() + "?uploadid=" + uploadId;
	}

	public static String findStatusUrl(String host, RequestInfo params) {
		return "http://" + params.getBuckerName() + "." + host + "/" + params.getFileName() + "?uploadstatus";
	}

	public static String findLastPartUrl(String host, String uploadId, RequestInfo params) {
		return completeUrl(host, uploadId, params) + "&lastpart";
	}

	/** The delete URL is given whole. */
	public static String deleteUrl(String url, RequestInfo params) {
		return url;
	}

	public static HttpEntity setBlockEntity(BlockStreamWrapper streamWrapper, int index) {
		return new ByteArrayEntity(streamWrapper.readBlock(index));
	}

	/**
	 * "accessKey:signature:expires", the signature being the Base64 HMAC-SHA1, keyed by the secret,
	 * of method, bucket, object name and expires, each followed by a newline.
	 */
	public static String getAuthCode(String method, String secret, String accessKey, String fileName,
			String bucketName, String expires) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
			byte[] sign = mac.doFinal((method + "\n" + bucketName + "\n" + fileName + "\n" + expires + "\n").getBytes());
			return accessKey + ":" + Base64.encodeToString(sign, Base64.NO_WRAP) + ":" + expires;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
