/*
 * Maps a stack trace frame to a string-keyed map and back.
 */
package com.sylalor.colornote.util.serialization;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class StackTraceElementAdapter extends MapBasedConverter<StackTraceElement> {
    @Override
    public void fill(StackTraceElement item, Map<String, Object> output) {
        putRaw(output, "class", item.getClassName());
        putRaw(output, "file", item.getFileName());
        putRaw(output, "line", item.getLineNumber());
        putRaw(output, "method", item.getMethodName());
        putRaw(output, "native", item.isNativeMethod());
    }

    @Override
    public StackTraceElement decode(Map<String, Object> input) throws SyncException2 {
        // The file may be absent or null and then decodes as null; class, line and method go
        // through requireTyped. Reading the line as any Number accepts whatever numeric type the
        // map holds. The native entry is written but never read back.
        String klass = requireTyped(input, "class", String.class);
        String file = input.get("file") == null ? null : requireTyped(input, "file", String.class);
        int line = requireTyped(input, "line", Number.class).intValue();
        String method = requireTyped(input, "method", String.class);

        return new StackTraceElement(klass, method, file, line);
    }
}
