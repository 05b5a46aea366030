/*
 * Long-typed column: its reader returns Cursor.getLong at the resolved index, and bind stores the
 * value under the column name.
 */
package app.db.column;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Column;
import app.db.ColumnReader;

public class LongColumn extends Column<Long> {

    public LongColumn(String name) {
        super(name);
    }

    @Override
    public ColumnReader<Long> createReader(final Cursor c) {
        return new ColumnReader<Long>(c, this) {
            @Override
            public Long readAt(int index) {
                // Autoboxing always yields a non-null Long; how a SQL NULL reads depends on the
                // Cursor implementation.
                return c.getLong(index);
            }
        };
    }

    @Override
    public void bind(ContentValues values, Long v) {
        // A null v is stored as an explicit null for this column in the ContentValues.
        values.put(name, v);
    }
}
