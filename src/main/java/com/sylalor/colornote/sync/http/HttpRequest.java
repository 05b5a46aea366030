/*
 * Plain request holder whose package-private fields the transport reads; headers stays mutable, so
 * decorators can add to it after construction.
 */
package com.sylalor.colornote.sync.http;

import java.net.URI;

/**
 * One HTTP request: method, absolute URI, headers and an optional body.
 */
public class HttpRequest {
    final String method;
    final URI uri;
    final HttpHeaders headers;
    final RequestBody body;

    public HttpRequest(String method, URI uri) {
        this(method, uri, new HttpHeaders(), null);
    }

    public HttpRequest(String method, URI uri, HttpHeaders headers) {
        this(method, uri, headers, null);
    }

    public HttpRequest(String method, URI uri, HttpHeaders headers, RequestBody body) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }

    /**
     * This explicit Content-Type header wins: the transport falls back to the body's own content
     * type only when no Content-Type header was added.
     */
    public HttpRequest(String method, URI uri, String contentType, RequestBody body) {
        this(method, uri, new HttpHeaders(), body);
        headers.add("Content-Type", contentType);
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }
}
