/*
 * String-typed column: its reader returns Cursor.getString at the resolved index, and bind stores
 * the value under the column name.
 */
package app.db.column;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Column;
import app.db.ColumnReader;

public class StringColumn extends Column<String> {

    public StringColumn(String name) {
        super(name);
    }

    @Override
    public ColumnReader<String> createReader(final Cursor c) {
        return new ColumnReader<String>(c, this) {
            @Override
            public String readAt(int index) {
                // No unboxing happens here, so whatever getString returns, null included, is
                // passed through unchanged.
                return c.getString(index);
            }
        };
    }

    @Override
    public void bind(ContentValues values, String v) {
        // A null v is stored as an explicit null for this column in the ContentValues.
        values.put(name, v);
    }

}
