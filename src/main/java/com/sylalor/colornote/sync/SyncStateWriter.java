/*
 * Writes a SyncState's two integers into ContentValues under configurable column names.
 * createDefault uses dirty and staged, the same names that SyncStateReader.fromColumns reads, so
 * rows written this way read back through that reader.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;

public class SyncStateWriter implements ValuesWriter<SyncState> {
    private final String dirtyColumn;
    private final String stagedColumn;

    public SyncStateWriter(String dirtyColumn, String stagedColumn) {
        this.dirtyColumn = dirtyColumn;
        this.stagedColumn = stagedColumn;
    }

    public static SyncStateWriter createDefault() {
        return new SyncStateWriter("dirty", "staged");
    }

    @Override
    public void writeValues(ContentValues values, SyncState state) {
        values.put(dirtyColumn, state.dirty);
        values.put(stagedColumn, state.staged);
    }
}
