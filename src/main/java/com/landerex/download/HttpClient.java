/*
 * Sends form-encoded HTTP GET and POST requests built from a parameter map and returns the whole
 * response body as a UTF-8 string. get puts the encoded pairs after a question mark in the URL,
 * while post sends them as the request body. Both go through request, which writes a body only
 * when one is given and then reads the response to its end.
 */
package com.landerex.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {
    public static String get(String url, Map<String, String> params) throws IOException {
        return request(new URL(url + "?" + encode(params)), "GET", null);
    }

    public static String post(String url, Map<String, String> params) throws IOException {
        return request(new URL(url), "POST", encode(params));
    }

    /**
     * Joins the pairs as key=value with '&' in the map's iteration order, URL-encoding both sides;
     * an empty map gives an empty string.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String request(URL url, String method, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // Copies in 4 KB chunks until read returns -1, then decodes all bytes at once, so a
        // multi-byte character split across two chunks stays intact.
        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        in.close();
        return result.toString("UTF-8");
    }
}
