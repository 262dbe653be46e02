package com.duowan.gamevision.net.upload;

import com.albezo.model.RequestInfoWrapper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Host names, addresses and signatures of the cloud storage: a bucket is served at
 * "bucket.storage.example", its CDN at "bucket.cdn.storage.example".
 */
public class Bs2ClientUtil {

    public static String generateHost(String bucketName) {
        return bucketName + ".storage.example";
    }

    public static String generateHttpUrl(String bucketName, String fileName) {
        return "http://" + generateHost(bucketName) + "/" + fileName;
    }

    public static String generateMinFileHttpUrl(String bucketName, String fileName) {
        return generateHttpUrl(bucketName, fileName);
    }

    public static String generateHttpCDNUrl(String bucketName, String fileName) {
        return "http://" + bucketName + ".cdn.storage.example/" + fileName;
    }

    /**
     * The storage's HMAC-SHA1 signature of the request, as the cloud SDK makes it.
     */
    public static String getAuthorization(String method, String fileName, String expires, AppInfo appInfo)
            throws InvalidKeyException, NoSuchAlgorithmException {
        return RequestInfoWrapper.getAuthCode(method, appInfo.getAccessSecret(), appInfo.getAccessKey(), fileName,
                appInfo.getBucketName(), expires);
    }
}
