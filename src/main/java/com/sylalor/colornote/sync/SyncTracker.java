/*
 * Collects sync job events into a shared buffer and persists the whole buffer through the session
 * after each addition. Every event also goes to the app log, and once 50 are buffered, further
 * events reach only that log. start opens the session before its first event, and stop records its
 * last event before closing it.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.util.serialization.ThrowableAdapter;

import java.util.HashMap;
import java.util.Map;

public class SyncTracker implements EventSink {
    private final ObjectListHolder buffer = new ObjectListHolder();
    private final SyncSession writer;
    private final String motive;

    public SyncTracker(SyncSession io, String motive) {
        this.writer = io;
        this.motive = motive;
    }

    @Override
    public void record(String message) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("name", message);
        ColorNote.log("tracker: adding " + event.toString());

        // The lock makes the size check, the add and the write one step, so concurrent callers
        // cannot push the buffer past the cap.
        synchronized (buffer) {
            if (buffer.items.size() < 50) {
                buffer.items.add(event);
                writer.writeLog(buffer);
            }
        }
    }

    public void logException(String message, Throwable t) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("name", message);

        // With a null throwable, only the name is recorded.
        if (t != null) {
            event.put("exception", t.toString());
            event.put("stacktrace", new ThrowableAdapter().encode(t));
        }

        ColorNote.logError("tracker: adding " + event.toString());

        synchronized (buffer) {
            if (buffer.items.size() < 50) {
                buffer.items.add(event);
                writer.writeLog(buffer);
            }
        }
    }

    public void start() {
        writer.begin();
        record("SyncJob Started: motive=" + motive);
    }

    public void stop() {
        record("SyncJob Stopping");
        writer.close();
    }
}
