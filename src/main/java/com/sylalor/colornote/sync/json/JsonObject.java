/*
 * A LinkedHashMap of member names to decoded values. parse reads with keepNulls on, so a JSON null
 * member is present with a null value, and containsKey tells it apart from an absent one.
 */
package com.sylalor.colornote.sync.json;

import com.sylalor.colornote.sync.SyncException2;

import java.util.LinkedHashMap;

/**
 * A parsed JSON object: its members in document order.
 */
public class JsonObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Parses text whose top-level value must be an object.
     */
    public static JsonObject parse(String text) throws SyncException2 {
        Object value = new JsonCodec(true).decode(text);
        if (!(value instanceof JsonObject)) {
            throw new SyncException2("not a JSON object");
        }
        return (JsonObject) value;
    }

    /**
     * The member as a string, or null when it is absent or not a string.
     */
    public String getString(String key) {
        // A number member such as 5 gives null here, not "5".
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }
}
