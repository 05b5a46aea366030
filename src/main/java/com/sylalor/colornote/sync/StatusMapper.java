/*
 * Converts a Status to and from the item map. fill wraps activeState and space in an int array for
 * NoteStatusConverter, writes the other numbers raw, and passes the dates and the reminder through
 * TimestampMapper and RecurrenceConverter. decode reads every key back.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

/**
 * Maps a note's Status into the flat item map. Active state and archive space travel together as
 * one state word; the reminder is a nested map.
 */
public class StatusMapper extends MapBasedConverter<Status> {
    private final NoteStatusConverter stateConverter = new NoteStatusConverter();
    private final RecurrenceConverter reminderConverter = new RecurrenceConverter();

    @Override
    public void fill(Status status, Map<String, Object> map) {
        putConverted(map, "state", new int[]{status.activeState, status.space}, stateConverter);
        putRaw(map, "status", status.status);
        putRaw(map, "folder_id", status.folderId);
        putRaw(map, "importance", status.importance);
        putRaw(map, "type", status.type);
        putRaw(map, "color_index", status.colorIndex);
        putConverted(map, "created_date", status.createdDate, TimestampMapper.INSTANCE);
        putConverted(map, "minor_modified_date", status.minorModifiedDate, TimestampMapper.INSTANCE);
        putRaw(map, "note_type", status.noteType);
        putConverted(map, "reminder", status.reminder, reminderConverter);
    }

    @Override
    public Status decode(Map<String, Object> map) throws SyncException2 {
        // Every key is read with a require helper, so a map that lacks a field is not given a
        // default value.
        int[] state = requireConverted(map, "state", stateConverter);
        // Any Number form is accepted and narrowed; for example, a Double 3.0 becomes 3.
        int status = requireTyped(map, "status", Number.class).intValue();
        long folderId = requireTyped(map, "folder_id", Number.class).longValue();
        int importance = requireTyped(map, "importance", Number.class).intValue();
        int type = requireTyped(map, "type", Number.class).intValue();
        int colorIndex = requireTyped(map, "color_index", Number.class).intValue();
        Timestamp created = requireConverted(map, "created_date", TimestampMapper.INSTANCE);
        Timestamp minorModified = requireConverted(map, "minor_modified_date", TimestampMapper.INSTANCE);
        int noteType = requireTyped(map, "note_type", Number.class).intValue();
        NoteReminder reminder = requireConverted(map, "reminder", reminderConverter);
        // state[1] goes to space and state[0] to activeState, the same order as the array built in
        // fill.
        return new Status(state[1], status, folderId, importance, state[0], type, colorIndex,
                created, minorModified, noteType, reminder);
    }
}
