/*
 * Integer-typed column: its reader returns Cursor.getInt at the resolved index, and bind stores
 * the value under the column name.
 */
package app.db.column;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Column;
import app.db.ColumnReader;

public class IntegerColumn extends Column<Integer> {

    public IntegerColumn(String name) {
        super(name);
    }

    @Override
    public ColumnReader<Integer> createReader(final Cursor c) {
        return new ColumnReader<Integer>(c, this) {
            @Override
            public Integer readAt(int index) {
                // Autoboxing always yields a non-null Integer; how a SQL NULL reads is up to the
                // Cursor implementation.
                return c.getInt(index);
            }
        };
    }

    @Override
    public void bind(ContentValues values, Integer v) {
        // A null v is stored as an explicit null for this column in the ContentValues.
        values.put(name, v);
    }
}
