/*
 * Small HTTP helper used through one shared instance from getHTTPUtil. openHttpConnection does a
 * GET and hands back the live body stream, but only for a 200 answer. postInBody sends an XML body
 * and returns the whole answer read as UTF-8 text. Neither method keeps state between calls, so
 * the one instance can be shared.
 */
package org.jalvarex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP calls through java.net.HttpURLConnection, so Java's proxy settings apply.
 */
public class HTTPUtil {

    private static HTTPUtil httpUtil;

    /**
     * synchronized so two first callers can't each build an instance.
     */
    public static synchronized HTTPUtil getHTTPUtil() {
        if (httpUtil == null) {
            httpUtil = new HTTPUtil();
        }
        return httpUtil;
    }

    /**
     * GETs the url and gives the answer's body as a stream; a failed request throws.
     */
    public InputStream openHttpConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // Only 200 counts as success: a 201 or 204 throws too, and the connection is closed before
        // throwing. On success the caller gets the open stream and is the one to close it.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection.getInputStream();
    }

    /**
     * POSTs body as XML, with the extra headers when given, and gives the answer's body.
     */
    public String postInBody(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput lets getOutputStream send a body; the method is also set to POST
            // explicitly.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Extra headers are set after Content-Type, so a header named Content-Type
                    // replaces it.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            // getInputStream throws an IOException for an error status, so a 4xx or 5xx answer
            // reaches the caller as an exception, not as text.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks and appends each one until read returns -1 at the end of the
            // stream.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                answer.write(buffer, 0, read);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // disconnect runs even when the write or the read throws.
            connection.disconnect();
        }
    }
}
