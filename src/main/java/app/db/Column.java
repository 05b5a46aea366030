/*
 * Typed, named table column: subclasses read it from a Cursor through a ColumnReader and write it
 * into ContentValues under its name.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class Column<T> {
    protected final String name;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract ColumnReader createReader(Cursor c);
    public abstract void bind(ContentValues values, T v);
}
