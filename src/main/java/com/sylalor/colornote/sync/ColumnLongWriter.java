/*
 * Puts a Long into a single named ContentValues column; a null Long goes straight to
 * ContentValues.put, which stores NULL.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;

public class ColumnLongWriter implements ValuesWriter<Long> {
    private final String columnName;

    public ColumnLongWriter(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public void writeValues(ContentValues values, Long value) {
        values.put(columnName, value);
    }
}
