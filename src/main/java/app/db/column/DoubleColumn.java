/*
 * Double-typed column: its reader returns Cursor.getDouble at the resolved index, and bind stores
 * the value under the column name.
 */
package app.db.column;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Column;
import app.db.ColumnReader;

public class DoubleColumn extends Column<Double> {

    public DoubleColumn(String name) {
        super(name);
    }

    @Override
    public ColumnReader<Double> createReader(final Cursor c) {
        return new ColumnReader<Double>(c, this) {
            @Override
            public Double readAt(int index) {
                // Autoboxing always yields a non-null Double; how a SQL NULL reads is up to the
                // Cursor implementation.
                return c.getDouble(index);
            }
        };
    }

    @Override
    public void bind(ContentValues values, Double v) {
        // A null v is stored as an explicit null for this column in the ContentValues.
        values.put(name, v);
    }
}
