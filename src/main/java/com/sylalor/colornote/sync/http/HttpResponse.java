/*
 * Wraps an HttpURLConnection whose request has already been written. The constructor forces the
 * exchange, readText drains one of the two body streams, and close ends the connection.
 */
package com.sylalor.colornote.sync.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response of an HttpURLConnection; the body is read once, and close() disconnects.
 */
public class HttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;
    public final String statusLine;

    HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode sends the request if needed and blocks until the status arrives, so
        // network and timeout errors surface in this constructor.
        this.statusCode = connection.getResponseCode();
        // Header field 0 is the status line, e.g. "HTTP/1.1 200 OK".
        this.statusLine = connection.getHeaderField(0);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return connection.getContentType();
    }

    public String readText(String charset) throws IOException {
        // Error statuses carry their body on the error stream.
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream can return null, e.g. when an error response has no body; that case reads
        // as empty text.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    public void close() {
        connection.disconnect();
    }
}
