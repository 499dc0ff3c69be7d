/*
 * Sends form-encoded POST or query-string GET requests with fixed timeouts and a JSON Accept
 * header. The body is returned as UTF-8 text when the status is 200; any other status throws
 * HttpException.
 */
package com.dalretro.miyaobao.certutil;

import org.apache.http.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * CA服务器访问：表单方式提交，返回应答内容
 */
public class HttpUtil {

    /**
     * Milliseconds: 10 s to connect and 30 s for each read.
     */
    private static int connectTimeOut = 10000;
    private static int readTimeOut = 30000;

    /**
     * POST 表单参数，params 为 null 时不带内容
     */
    public String post(String actionUrl, Map<String, String> params) throws HttpException, IOException {
        HttpURLConnection conn = open(actionUrl);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        // With null params the body is empty but is still written.
        out.write(encode(params).getBytes("UTF-8"));
        out.close();
        return read(conn);
    }

    /**
     * GET 请求，参数拼接在地址后
     */
    public String get(String actionUrl, Map<String, String> params) throws HttpException, IOException {
        String query = encode(params);
        // An empty query leaves the address unchanged, so there is no trailing '?'; e.g. {a=1}
        // gives url?a=1.
        HttpURLConnection conn = open(query.length() == 0 ? actionUrl : actionUrl + "?" + query);
        conn.setRequestMethod("GET");
        return read(conn);
    }

    private HttpURLConnection open(String actionUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection();
        conn.setConnectTimeout(connectTimeOut);
        conn.setReadTimeout(readTimeOut);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    private String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined with '&' in the map's iteration order.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value becomes an empty one, e.g. key=.
                String value = entry.getValue() == null ? "" : entry.getValue();
                // URLEncoder writes spaces as '+', e.g. "a b" becomes a+b.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return sb.toString();
    }

    private String read(HttpURLConnection conn) throws HttpException, IOException {
        try {
            int code = conn.getResponseCode();
            // Any status but 200 is an error, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
