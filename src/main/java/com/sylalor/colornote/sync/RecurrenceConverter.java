/*
 * Maps a NoteReminder to and from a plain map. The type, option, repeat and duration integers go
 * in raw, and the four timestamps (when, base, last and repeat_end) go through TimestampMapper.
 * Decode requires all eight keys, so a partial map cannot produce a reminder.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class RecurrenceConverter extends MapBasedConverter<NoteReminder> {
    private final TimestampMapper timeConverter = TimestampMapper.INSTANCE;

    @Override
    public void fill(NoteReminder r, Map<String, Object> m) {
        putRaw(m, "type", r.type);
        putConverted(m, "when", r.when, timeConverter);
        putConverted(m, "base", r.base, timeConverter);
        putConverted(m, "last", r.last, timeConverter);
        putRaw(m, "option", r.option);
        putRaw(m, "repeat", r.repeat);
        putRaw(m, "duration", r.duration);
        putConverted(m, "repeat_end", r.repeatEnd, timeConverter);
    }

    @Override
    public NoteReminder decode(Map<String, Object> m)
            throws SyncException2 {
        // Values are narrowed with intValue, so any Number type is accepted; a long beyond int
        // range wraps around.
        int type = requireTyped(m, "type", Number.class).intValue();
        Timestamp when = requireConverted(m, "when", timeConverter);
        Timestamp base = requireConverted(m, "base", timeConverter);
        Timestamp last = requireConverted(m, "last", timeConverter);
        int option = requireTyped(m, "option", Number.class).intValue();
        int repeat = requireTyped(m, "repeat", Number.class).intValue();
        int duration = requireTyped(m, "duration", Number.class).intValue();
        Timestamp repeatEnd = requireConverted(m, "repeat_end", timeConverter);
        return new NoteReminder(type, when, base, last, option, repeat, duration, repeatEnd);
    }
}
