/*
 * Reads dirty and staged integers from a cursor row into a SyncState. fromColumns registers both
 * column names in the projection list and keeps their positions, so the cursor must be built from
 * that same list.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

public class SyncStateReader extends CursorReader<SyncState> {
    private final int dirtyIndex;
    private final int stagedIndex;

    public SyncStateReader(int dirtyIndex, int stagedIndex) {
        this.dirtyIndex = dirtyIndex;
        this.stagedIndex = stagedIndex;
    }

    public static SyncStateReader fromColumns(List<String> columns) {
        int dirtyIndex = addAndGetIndex(columns, "dirty");
        int stagedIndex = addAndGetIndex(columns, "staged");
        return new SyncStateReader(dirtyIndex, stagedIndex);
    }

    /**
     * The column positions come from fromColumns or the constructor; if they do not match the
     * cursor, the wrong columns are read.
     */
    @Override
    public SyncState readRow(Cursor c) throws SyncException2 {
        int dirty = readValue(c, dirtyIndex, Integer.class);
        int staged = readValue(c, stagedIndex, Integer.class);
        return new SyncState(dirty, staged);
    }
}
