/*
 * Decorates another HttpTransport with two header values fixed at construction.
 */
package com.sylalor.colornote.sync.http;

import java.io.IOException;

/**
 * Adds User-Agent and Accept-Language to every request before passing it on.
 */
public class HeaderedHttpTransport implements HttpTransport {
    private final HttpTransport base;
    private final String userAgent;
    private final String acceptLanguage;

    public HeaderedHttpTransport(HttpTransport base, String userAgent, String acceptLanguage) {
        this.base = base;
        this.userAgent = userAgent;
        this.acceptLanguage = acceptLanguage;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        // The headers go onto the caller's request object itself, and HttpHeaders keeps
        // duplicates, so executing the same request twice sends each header twice.
        request.addHeader("User-Agent", userAgent);
        request.addHeader("Accept-Language", acceptLanguage);
        return base.execute(request);
    }
}
