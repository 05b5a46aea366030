/*
 * Converts between JSON text and plain Java values, with org.json as parser and writer. encode
 * turns a value into org.json types with toJson and prints it; decode reads one value, turns it
 * back with fromJson and rejects text after it. keepNulls governs object members in both
 * directions. Write failures become IllegalArgumentException and read failures SyncException2.
 */
package com.sylalor.colornote.sync.json;

import app.db.codec.BaseCodec;
import app.db.convert.TwoWayConverter;

import com.sylalor.colornote.sync.SyncException2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from plain values: objects become JsonObject maps, arrays Lists, JSON null
 * Java null; numbers, booleans and strings stay as they are.
 */
public class JsonCodec extends BaseCodec<Object> {
    /** When true, members whose value is null are kept (written as null, read as a null entry). */
    private final boolean keepNulls;

    public JsonCodec(boolean keepNulls) {
        this.keepNulls = keepNulls;
    }

    @Override
    public String encode(Object value) {
        Object json = toJson(value);
        if (json instanceof JSONObject || json instanceof JSONArray) {
            return json.toString();
        }
        if (json instanceof String) {
            // A top-level string is quoted and escaped, so a"b becomes "a\"b".
            return JSONObject.quote((String) json);
        }
        try {
            // numberToString drops a useless fraction, so 2.0 prints as 2, and throws for NaN or
            // infinity; what is left is a Boolean or JSONObject.NULL, printed as true, false or
            // null.
            return json instanceof Number ? JSONObject.numberToString((Number) json) : String.valueOf(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Object decode(String text) throws SyncException2 {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = fromJson(tokener.nextValue());
            // nextClean skips whitespace and returns 0 at the end of input, so "{} " passes but
            // "{} x" or two values in a row fail.
            if (tokener.nextClean() != 0) {
                throw new SyncException2("trailing characters in JSON text");
            }
            return value;
        } catch (JSONException e) {
            throw new SyncException2(e);
        }
    }

    /**
     * Parses an object and converts it with the given mapper; null text gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T decode(String text, TwoWayConverter<Map<String, Object>, T> converter) throws SyncException2 {
        if (text == null) {
            return null;
        }
        Object value = decode(text);
        try {
            // A top-level value that is not an object fails this cast and is reported as
            // SyncException2, as is any ClassCastException thrown inside the converter; the
            // literal null reaches the converter as a null map.
            return converter.fromRaw((Map<String, Object>) value);
        } catch (ClassCastException e) {
            throw new SyncException2(e);
        }
    }

    private Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // With keepNulls false, {"a":1,"b":null} is written as {"a":1}; with true, b is
                // written as JSON null.
                if (entry.getValue() == null && !keepNulls) {
                    continue;
                }
                try {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    // put rejects a non-finite Number such as NaN with JSONException, which is
                    // rethrown unchecked.
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            // Reflection covers primitive arrays too, so int[]{1,2} becomes [1,2].
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        // Any other object is written as its toString text, e.g. a Timestamp as its ISO string,
        // and is read back as a string, not as the original type.
        return value.toString();
    }

    private Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            JsonObject map = new JsonObject();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = fromJson(object.get(key));
                // Members that decode to null are dropped unless keepNulls is set, so in that mode
                // a null member looks the same as an absent one.
                if (value != null || keepNulls) {
                    map.put(key, value);
                }
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Array elements are kept even when null, whatever keepNulls says, so [1,null]
                // stays a two-element list.
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, booleans and numbers from the tokener pass through unchanged.
        return json;
    }
}
