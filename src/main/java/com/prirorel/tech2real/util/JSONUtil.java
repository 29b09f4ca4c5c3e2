/*
 * Performs one blocking form POST and turns the reply body into a JSONObject. It encodes the
 * parameters, sends them, checks the status, reads the whole body and parses it. Every failure
 * ends in the catch and returns null, and the finally block always releases the connection.
 */
package com.prirorel.tech2real.util;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 同步的 JSON 请求
 */
public class JSONUtil {

    /**
     * POSTs params as a UTF-8 form to url and parses the body. Returns null on any failure, a
     * non-2xx status or a body that is not a JSON object. Blocks, so call it off the main thread.
     */
    public static JSONObject requestJson(String url, List<NameValuePair> params, Object unused, long unused2) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined as name=value with '&' between them, and a null value leaves just
            // "name=". For example, (a,"x y") and (b,null) give "a=x+y&b=".
            for (NameValuePair pair : params) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null)
                    form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // Encoding happens before any connection is opened, so an encoding error aborts
            // without touching the network.
            byte[] body = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15 s. When one runs out, the exception is caught and the method
            // returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            // Needed before getOutputStream, which is how the request body is sent.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // A non-2xx reply returns null without reading the body; the finally block still
            // disconnects.
            if (code < 200 || code >= 300)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            while ((n = in.read(data)) != -1)
                buffer.write(data, 0, n);
            in.close();
            // A body that is a JSON array or not JSON at all throws here, and the catch turns that
            // into null.
            return new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
