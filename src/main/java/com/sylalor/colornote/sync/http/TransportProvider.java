/*
 * Holds one shared transport that opens a new HttpURLConnection for each request, applies
 * timeouts, method, headers and body, and returns the response once its status has arrived.
 */
package com.sylalor.colornote.sync.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Gives the platform's default HTTP transport, which runs over HttpURLConnection.
 */
public class TransportProvider {
    public static final TransportProvider INSTANCE = new TransportProvider();

    private final HttpTransport transport = new UrlConnectionTransport();

    public HttpTransport getTransport() {
        return transport;
    }

    private static class UrlConnectionTransport implements HttpTransport {
        /**
         * Applies to connecting and to each read, so a request fails after 60 seconds of silence
         * at either stage.
         */
        private static final int TIMEOUT_MILLIS = 60 * 1000;

        @Override
        public HttpResponse execute(HttpRequest request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.method);
            for (String[] header : request.headers.entries) {
                // addRequestProperty keeps repeated names, so every entry of HttpHeaders is sent.
                connection.addRequestProperty(header[0], header[1]);
            }
            if (request.body != null) {
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", request.body.contentType);
                }
                connection.setDoOutput(true);
                // Fixed-length mode streams the body with a Content-Length header instead of
                // buffering it to measure it.
                connection.setFixedLengthStreamingMode(request.body.content.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.body.content);
                } finally {
                    out.close();
                }
            } else if ("POST".equals(request.method)) {
                // a POST without a body still sends Content-Length: 0
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            try {
                // If reading the response fails, the connection is disconnected before the error
                // is rethrown; on success the HttpResponse owns it and its close disconnects.
                return new HttpResponse(connection);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }
}
}
