/*
 * Seam that decorators such as HeaderedHttpTransport wrap around a base transport.
 */
package com.sylalor.colornote.sync.http;

import java.io.IOException;

/**
 * Sends one HTTP request and returns its response; the caller closes the response.
 */
public interface HttpTransport {

    HttpResponse execute(HttpRequest request) throws IOException;
}
