/*
 * Binds a Column to one Cursor, resolving the column index once at construction; get then reads
 * the cursor's current row through readAt.
 */
package app.db;

import android.database.Cursor;

public abstract class ColumnReader<T> extends ReadableValue<T> {
    final Column<T> column;
    final int index;

    public ColumnReader(Cursor c, Column<T> column) {
        this.column = column;
        // getColumnIndex returns -1 for an unknown name; the check waits until get, so
        // construction never fails.
        this.index = c.getColumnIndex(column.name);
    }

    public String getColumnName() {
        return column.name;
    }

    public abstract T readAt(int index);

    @Override
    public final T get() {
        if (index < 0) throw new ColumnException("Column " + column.name + " not exists");
        return readAt(index);
    }
}
