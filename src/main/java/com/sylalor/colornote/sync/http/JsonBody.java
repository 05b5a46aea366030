/*
 * Example: the text {} becomes two UTF-8 bytes sent under this content type.
 */
package com.sylalor.colornote.sync.http;

import java.nio.charset.StandardCharsets;

/**
 * Makes request bodies from JSON text, sent as UTF-8 application/json.
 */
public class JsonBody {

    public RequestBody create(String json) {
        return new RequestBody("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
