/*
 * Contract that copies one item's fields into a ContentValues for a database write.
 */
package com.sylalor.colornote.store;

import android.content.ContentValues;

public interface ValuesWriter<T> {
    void writeValues(ContentValues values, T item);
}
