/*
 * Reads a row's _id column as a Long; fromColumnNames appends _id to the projection list and keeps
 * its index so the position matches the query.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

public class IdCursorReader extends CursorReader<Long> {
    private final int columnIndex;

    public IdCursorReader(int column) {
        this.columnIndex = column;
    }

    public static IdCursorReader fromColumnNames(List<String> names) {
        int column = CursorReader.addAndGetIndex(names, "_id");
        return new IdCursorReader(column);
    }

    @Override
    public Long readRow(Cursor cursor) throws SyncException2 {
        return CursorReader.readValue(cursor, columnIndex, Long.class);
    }

}
