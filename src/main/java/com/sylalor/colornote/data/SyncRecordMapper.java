/*
 * Converts a SyncRecord to and from a string-keyed map. fill writes each timestamp through
 * Timestamp.CONVERTER under a key ending in Millis, writes the note count as is, and writes the
 * last sync error through ErrorReportMapper. decode reads the same keys back, requiring only the
 * creation time and filling defaults for the rest.
 */
package com.sylalor.colornote.data;

import com.sylalor.colornote.sync.ErrorReportMapper;
import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.Timestamp;
import app.db.convert.MapBasedConverter;

import java.util.Map;

public class SyncRecordMapper extends MapBasedConverter<SyncRecord> {

    /**
     * A single ErrorReportMapper instance serves both fill and decode for the lastSyncError entry.
     */
    private final MapBasedConverter<SyncEntry> syncErrorMapper
            = new ErrorReportMapper();

    @Override
    public void fill(SyncRecord v, Map<String, Object> data) {
        putConverted(data, "createdTimeMillis", v.getCreatedTime(), Timestamp.CONVERTER);
        putConverted(data, "lastAuthTimeMillis", v.getLastAuthTime(), Timestamp.CONVERTER);
        putConverted(data, "lastSyncTimeMillis", v.getLastSyncTime(), Timestamp.CONVERTER);
        putConverted(data, "lastCheckoutTimeMillis", v.getLastCheckoutTime(), Timestamp.CONVERTER);
        // The count is read straight from the field, since SyncRecord has no getter for it.
        putRaw(data, "notesCount", v.notesCount);
        putConverted(data, "lastSyncError", v.getLastSyncError(), syncErrorMapper);
    }

    @Override
    public SyncRecord decode(Map<String, Object> data) throws SyncException2 {
        // Only the creation time is read with requireTyped, because a SyncRecord cannot be built
        // without it. Every other key goes through getTyped and may be absent.
        Number createdTimeMillis = requireTyped(data, "createdTimeMillis", Number.class);
        Timestamp created = new Timestamp(createdTimeMillis.longValue());

        SyncRecord target = new SyncRecord(created);

        // Values are read as Number so any numeric type stored in the map is accepted, then
        // narrowed with longValue or intValue.
        Number lastAuthTimeMillis = getTyped(data, "lastAuthTimeMillis", Number.class);
        Number lastSyncTimeMillis = getTyped(data, "lastSyncTimeMillis", Number.class);
        Number lastCheckoutTimeMillis = getTyped(data, "lastCheckoutTimeMillis", Number.class);
        Number notesCount = getTyped(data, "notesCount", Number.class);

        target.lastAuthTime = (lastAuthTimeMillis != null ? new Timestamp(lastAuthTimeMillis.longValue()) : null);
        target.lastSyncTime = (lastSyncTimeMillis != null ? new Timestamp(lastSyncTimeMillis.longValue()) : null);
        target.lastCheckoutTime = (lastCheckoutTimeMillis != null ? new Timestamp(lastCheckoutTimeMillis.longValue()) : null);
        // A missing count decodes as 0. For example, a map holding only createdTimeMillis yields a
        // record with count 0 and null auth, sync and checkout times.
        target.notesCount = (notesCount != null ? notesCount.intValue() : 0);
        target.lastSyncError = getConverted(data, "lastSyncError", syncErrorMapper);

        return target;
    }
}
