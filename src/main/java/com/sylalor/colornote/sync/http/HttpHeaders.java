/*
 * Each entry is a two-element array, name then value; the transport reads entries directly, in
 * this order.
 */
package com.sylalor.colornote.sync.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Request headers in the order they were added; a name may repeat.
 */
public class HttpHeaders {
    final List<String[]> entries = new ArrayList<>();

    public void add(String name, String value) {
        entries.add(new String[]{name, value});
    }
}
