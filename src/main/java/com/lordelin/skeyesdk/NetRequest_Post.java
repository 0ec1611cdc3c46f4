/*
 * Sends a recognition request as a form POST and turns the outcome into a string. The entry points
 * build the URL from the API base and the service type. post then encodes each pair of the
 * caller's data plus the key and secret, writes the body, and maps the status: 413 and 404 become
 * fixed error JSON, and any other code returns the body from the error stream or the normal
 * stream. An IOException anywhere, including a timeout, becomes the network error JSON.
 */
package com.lordelin.skeyesdk;

import com.lordelin.skutils.ConstConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 向识别服务 POST 表单：SKEyeSDK 拼好的 data（key=value&...）再加上 app_key、api_secret，
 * 发到 ConstConfig.API_SKEYESDK + type，返回响应正文。
 * 网络失败返回 ConstConfig 里的错误 JSON：超时或网络不可用 10002，HTTP 413 为 10009，404 为 10020。
 */
public class NetRequest_Post {

    /**
     * Applied to both the connect and the read, each waiting up to eight seconds.
     */
    private static final int TIME_OUT = 8000; // 毫秒

    public static String SendHttpsRequest(String key, String secret, String data, String type) {
        // API_SKEYESDK 是 https 地址，openConnection 本就给出 HTTPS 连接
        return SendHttpRequest(key, secret, data, type);
    }

    public static String SendHttpRequest(String key, String secret, String data, String type) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ConstConfig.API_SKEYESDK + type).openConnection();
            return post(conn, key, secret, data);
        } catch (IOException e) { // 超时、连不上、断网
            return ConstConfig.NETWORK_REQUEST_TIMEOUT;
        }
    }

    private static String post(HttpURLConnection conn, String key, String secret, String data) throws IOException {
        // data 里的值未编码（Base64 含 + / =），逐项按表单规则编码
        StringBuilder body = new StringBuilder();
        // Every pair must contain '='. Only the text after the first '=' is encoded, so
        // "img=ab+c=" becomes "img=ab%2Bc%3D"; keys are copied as they are.
        for (String pair : data.split("&")) {
            int i = pair.indexOf('=');
            body.append(pair.substring(0, i)).append('=')
                    .append(URLEncoder.encode(pair.substring(i + 1), "UTF-8")).append('&');
        }
        // The loop's trailing '&' comes before the credentials, so the body never ends with a
        // separator.
        body.append(ConstConfig.APP_KEY).append('=').append(URLEncoder.encode(key, "UTF-8"))
                .append('&').append(ConstConfig.APP_SECRET).append('=').append(URLEncoder.encode(secret, "UTF-8"));

        try {
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getResponseCode sends the request and waits for the status; a timeout here throws
            // IOException.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                return ConstConfig.REQUEST_ENTITY_TOO_LARGE;
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return ConstConfig.API_NOT_FOUND;
            }
            // Codes of 400 and above read the error stream, which can be null when the server
            // sends no body; in that case an empty string is returned.
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? "" : readAll(in);
        } finally {
            // Runs on every return and also when an exception is thrown, which then passes up to
            // SendHttpRequest.
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Collects raw bytes before decoding, so a multi-byte UTF-8 character split across two
        // reads stays whole.
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        return bos.toString("UTF-8");
    }
}
