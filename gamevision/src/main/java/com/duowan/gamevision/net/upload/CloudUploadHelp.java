/*
 * Sends signed HTTP PUT requests to a bucket storage service through Bs2ClientUtil. One request
 * uploads a byte array and returns the stored file's address. The other sends only a SHA-1 hash of
 * a stream and reports whether the server answered 200. Both build the URL and the Host, Date,
 * Authorization and AccessId headers the same way, sign with the shared appInfo, and run on one
 * DefaultHttpClient held by the instance. Each request is aborted in finally, and every checked
 * failure is printed and turned into a null or false result instead of being thrown.
 */
package com.duowan.gamevision.net.upload;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import z.hol.utils.codec.DigestUtils;

public class CloudUploadHelp {
    private static final String TAG = "RecordMaster_HeadIconUploadHelp";

    /**
     * One client per helper instance, reused by both methods and by repeated calls.
     */
    private DefaultHttpClient csHttpClient = new DefaultHttpClient();
    AppInfo appInfo = new AppInfo("gamevision4img", "YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");

    /**
     * 上传小文件数据
     * 
     * @param binaryData 文件内容
     * @param fileName 文件名
     * @param cdnUrl 为 true 时返回 CDN 地址
     * @return 上传成功时返回文件地址，失败返回 null
     */
    public String uploadMinFileData(byte[] binaryData, String fileName, boolean cdnUrl) {
        String bucketName = "gamevision4img";
        String url = Bs2ClientUtil.generateHttpUrl(bucketName, fileName);
        Calendar cal = Calendar.getInstance();
        // Whole seconds since the epoch, passed to the signature as expires; for example, 12345678
        // ms becomes "12345".
        long seconds = cal.getTimeInMillis() / 1000;
        String expires = String.valueOf(seconds);

        String urlString = null;
        HttpPut httpPut = null;
        try {
            httpPut = new HttpPut(url);
            HttpEntity content = new ByteArrayEntity(binaryData);
            httpPut.setEntity(content);

            httpPut.setHeader("Host", Bs2ClientUtil.generateHost(bucketName));
            cal = Calendar.getInstance();
            String date = cal.getTime().toString();
            httpPut.setHeader("Date", date);
            // The signature is computed from the verb, the file name, expires and appInfo, so it
            // depends only on values fixed before the request is sent.
            httpPut.setHeader("Authorization",
                    Bs2ClientUtil.getAuthorization("PUT", fileName, expires, appInfo));
            httpPut.setHeader("AccessId", appInfo.getAccessKey());
            HttpResponse response = csHttpClient.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();
            int code = statusLine.getStatusCode();
            // Only 200 counts as success; any other code is logged and null is returned. When
            // cdnUrl is true, the CDN address built from appInfo's bucket replaces the direct URL.
            if (code == HttpStatus.SC_OK) {
                urlString = url;
                if (cdnUrl)
                    urlString = Bs2ClientUtil.generateHttpCDNUrl(appInfo.getBucketName(), fileName);
            } else {
                Log.i("RecordMaster_", response.getStatusLine().getStatusCode() + "- code");
            }

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpPut != null) {
                // abort runs whether the request succeeded, failed or threw, releasing the
                // connection before the shared client is used again.
                httpPut.abort();
            }
        }
        return urlString;
    }

    public boolean existLargeFileData(InputStream inputStream, String fileName) {
        boolean ret = false;

        String bucketName = appInfo.getBucketName();
        String url = Bs2ClientUtil.generateMinFileHttpUrl(bucketName, fileName);
        Calendar cal = Calendar.getInstance();
        long seconds = cal.getTimeInMillis() / 1000;
        String expires = String.valueOf(seconds);

        int code = 0;
        HttpPut httpPut = null;
        try {
            httpPut = new HttpPut(url);
            // Reads the stream to its end to hash it, so the caller's stream is consumed here but
            // not closed. The request carries no body, only this hash.
            String sha1Str = DigestUtils.shaHex(inputStream);
            httpPut.setHeader("x-bs2-copy-source-if-match", sha1Str);

            httpPut.setHeader("Host", Bs2ClientUtil.generateHost(bucketName));
            cal = Calendar.getInstance();
            String date = cal.getTime().toString();
            httpPut.setHeader("Date", date);
            httpPut.setHeader("Authorization",
                    Bs2ClientUtil.getAuthorization("PUT", fileName, expires, appInfo));
            httpPut.setHeader("AccessId", appInfo.getAccessKey());

            HttpResponse response = csHttpClient.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();
            code = statusLine.getStatusCode();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpPut != null) {
                httpPut.abort();
            }
        }

        // code stays 0 when any exception was caught, so a failure reports false just like a
        // non-200 answer.
        if (code == HttpStatus.SC_OK) {
            ret = true;
        }
        return ret;
    }
}
