/*
 * Base for readers that turn the current Cursor row into a T. readRow uses fixed column indexes,
 * which addAndGetIndex records while the column list is built. The static helpers read a column
 * with the accessor matching the requested class, optionally passing the value through a
 * TwoWayConverter or rejecting null with SyncException2. convert simply calls readRow, so a reader
 * can be used wherever a Converter is expected.
 */
package com.sylalor.colornote.store;

import android.database.Cursor;

import app.db.convert.TwoWayConverter;

import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.util.converter.Converter;

import java.io.Serializable;
import java.util.List;

public abstract class CursorReader<T> implements Serializable, Converter<Cursor, T> {
    /**
     * The index is the list size before the add: on an empty list the first column gets 0 and the
     * next gets 1, matching the column order of a query built from the list.
     */
    public static int addAndGetIndex(List<String> columns, String column) {
        int index = columns.size();
        columns.add(column);
        return index;
    }

    /**
     * Only Integer, Long, byte[] and String are handled; any other class reaches the
     * UnsupportedOperationException at the end.
     */
    public static <T> T readValue(Cursor cursor, int i, Class<T> type) {
        if (Integer.class.equals(type)) {
            return type.cast(cursor.getInt(i));
        }
        if (Long.class.equals(type)) {
            return type.cast(cursor.getLong(i));
        }
        if (byte[].class.equals(type)) {
            return type.cast(cursor.getBlob(i));
        }
        if (String.class.equals(type)) {
            return type.cast(cursor.getString(i));
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The converter receives the raw value as read, including a null from getString or getBlob.
     */
    public static <R, T> T readMapped(Cursor cursor, int i, Class<R> type, TwoWayConverter<R, T> converter) {
        return converter.fromRaw(readValue(cursor, i, type));
    }

    /**
     * Rejects a null raw value with SyncException2 before the caller sees it.
     */
    public static <T> T readNonNull(Cursor cursor, int i, Class<T> type) throws SyncException2 {
        T value = readValue(cursor, i, type);
        if (value == null) {
            throw new SyncException2();
        }
        return value;
    }

    /**
     * Null is checked on the raw value, before conversion; the converter's own result is not
     * checked.
     */
    public static <R, T> T readMappedNonNull(Cursor cursor, int i, Class<R> type, TwoWayConverter<R, T> converter) throws SyncException2 {
        return converter.fromRaw(readNonNull(cursor, i, type));
    }

    public abstract T readRow(Cursor cursor) throws SyncException2;

    @Override
    public T convert(Cursor cursor) throws SyncException2 {
        return readRow(cursor);
    }
}
