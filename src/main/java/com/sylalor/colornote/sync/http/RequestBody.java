/*
 * The transport streams content at a fixed length, so its array length becomes the Content-Length.
 */
package com.sylalor.colornote.sync.http;

/**
 * Bytes sent as a request body, with their content type.
 */
public class RequestBody {
    final String contentType;
    final byte[] content;

    public RequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }
}
