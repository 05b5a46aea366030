/*
 * Turns a Throwable, with its message, cause chain and stack frames, into nested maps and rebuilds
 * it as a plain Throwable. The original exception class is not recorded.
 */
package com.sylalor.colornote.util.serialization;

import app.db.convert.ListConverter;
import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ThrowableAdapter extends MapBasedConverter<Throwable> {
    private final StackTraceElementAdapter stackTraceAdapter = new StackTraceElementAdapter();
    private final ListConverter<Map<String, Object>, StackTraceElement> stackTraceListAdapter = ListConverter.wrap(stackTraceAdapter);

    @Override
    public void fill(Throwable item, Map<String, Object> output) {
        putRaw(output, "message", item.getMessage());
        // The cause is encoded with this same adapter, so each cause becomes a nested map.
        putConverted(output, "cause", item.getCause(), this);
        putConverted(output, "stackTrace", Arrays.asList(item.getStackTrace()), stackTraceListAdapter);
    }

    @Override
    public Throwable decode(Map<String, Object> input) throws SyncException2 {
        String message = getTyped(input, "message", String.class);
        Throwable cause = getConverted(input, "cause", this);
        List<StackTraceElement> stackTraceList = requireConverted(input, "stackTrace", stackTraceListAdapter);
        StackTraceElement[] stackTrace = stackTraceList.toArray(new StackTraceElement[0]);

        // A new Throwable's cause can be set only once through initCause, so the cause is restored
        // right after construction. The decoded frames then replace the stack trace captured at
        // this point.
        final Throwable throwable = message == null ? new Throwable() : new Throwable(message);
        throwable.initCause(cause);
        throwable.setStackTrace(stackTrace);
        return throwable;
    }
}
