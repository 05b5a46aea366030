/*
 * Converts a note body to a string-keyed map and back under the keys "title", "content", "locked"
 * and "modified". Title and content go through a converter for the content type T, which lets the
 * same mapping serve plain text or encrypted packets. The locked code is mapped to a name, and the
 * timestamp goes through TimestampMapper.
 */
package com.sylalor.colornote.sync;

import app.db.convert.IntStringConverter;
import app.db.convert.MapBasedConverter;
import app.db.convert.TwoWayConverter;

import java.util.Map;
import java.util.Set;

public class NoteRecordAdapter<T> extends MapBasedConverter<NoteBody<T>> {
    private final TwoWayConverter<?, T> contentAdapter;
    private final IntStringConverter lockedAdapter;
    private final TimestampMapper modifiedAdapter = new TimestampMapper();

    public NoteRecordAdapter(TwoWayConverter<?, T> contentAdapter) {
        // The codes 0 to 3 pair with the names by position, so 2 is written as "type2" and "type2"
        // is read back as 2.
        this.lockedAdapter = IntStringConverter.of(new int[]{0, 1, 2, 3}, new String[]{
                "none", "type1", "type2", "type3"
        });
        this.contentAdapter = contentAdapter;
    }

    @Override
    public void fill(NoteBody<T> note, Map<String, Object> map) {
        putConverted(map, "title", note.title,
                contentAdapter);
        putConverted(map, "content", note.content,
                contentAdapter);
        putConverted(map, "locked", note.locked,
                lockedAdapter);
        putConverted(map, "modified", note.modified,
                modifiedAdapter);
    }

    /**
     * The record counts as empty only when none of the four keys is present; for example, a map
     * holding just "locked" is not empty.
     */
    public boolean isEmptyRecord(Map<String, Object> map) {
        Set<String> names = map.keySet();
        return (!names.contains("title")
                && !names.contains("content")
                && !names.contains("locked")
                && !names.contains("modified"));
    }

    @Override
    public NoteBody<T> decode(
            Map<String, Object> map) throws SyncException2 {
        // All four keys are required; a missing one fails decode with SyncException2 before any
        // NoteBody is built.
        T title = requireConverted(map, "title", contentAdapter);
        T content = requireConverted(map, "content", contentAdapter);
        Integer locked = requireConverted(map, "locked", lockedAdapter);
        Timestamp modified = requireConverted(map, "modified", modifiedAdapter);

        return new NoteBody<>(title, content, locked, modified);
    }
}
