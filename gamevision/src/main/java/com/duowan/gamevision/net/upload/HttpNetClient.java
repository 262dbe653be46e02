/*
 * Posts a string body as UTF-8 JSON with a fresh DefaultHttpClient per call and returns the
 * response body as a string. A 200 reply is the only success; any other status, and any failure
 * from the client, reaches the caller as an exception.
 */
package com.duowan.gamevision.net.upload;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpNetClient {
    
    private static final String TAG = "RecordMaster_HttpClient";
    
    /**
     * 执行HTTP post请求
     * 
     * @param url  请求地址
     * @param data  请求参数
     * @param contentType 未使用，请求始终以 application/json 发送
     * @return 响应内容
     * @throws Exception 响应码不是 200 或请求失败时
     */
    public static String doPost(String url, String data, String contentType) throws Exception {
        HttpPost post = new HttpPost(url);
        DefaultHttpClient httpClient = new DefaultHttpClient(); 

        try {
        	Log.v(TAG, "data:" + data);
            StringEntity se = new StringEntity(data, HTTP.UTF_8);
            post.addHeader("Content-Type", "application/json");
            post.setEntity(se);
            Log.v(TAG, "doPost:" + url);
            HttpResponse resp = httpClient.execute(post);
            // The entity is read into a string before finally aborts the request, so the returned
            // text is complete.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResp = EntityUtils.toString(resp.getEntity());
                Log.i(TAG, "strResp :" + strResp);
                return strResp;
            }
            throw new Exception("Error Response:" + resp.getStatusLine().toString());
        } finally {
            // Runs on success and on every throw, releasing the connection.
            post.abort();
        }
    }
}
