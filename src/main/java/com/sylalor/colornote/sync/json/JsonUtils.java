/*
 * Both parsers decode with nulls kept and then require the expected top-level type, failing with
 * SyncException2 otherwise.
 */
package com.sylalor.colornote.sync.json;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

/**
 * Helpers for JSON texts whose top-level value has a known type.
 */
public class JsonUtils {

    public static class JsonTextHelper {

        public static Map<String, Object> parseObject(String text) throws SyncException2 {
            return JsonObject.parse(text);
        }

        public static String parseString(String text) throws SyncException2 {
            // Example: the quoted text "abc" gives abc, while 5 or null fails.
            Object value = new JsonCodec(true).decode(text);
            if (!(value instanceof String)) {
                throw new SyncException2("not a JSON string");
            }
            return (String) value;
        }
    }
}
