/*
 * Reads one note row from a cursor into a CheckinItem. The column indexes are resolved once from a
 * list of column names, and each group of fields has its own reader. The note body is read only
 * when the row's sync state is staged, so other rows are returned with a null body.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

public class NoteCursorMapper extends CursorReader
        <CheckinItem<String>> {

    private final SyncStateReader fieldsC;

    private final SyncRecordCursorReader fieldsD;

    private final StatusCursorReader fieldsE;
    private final NoteRowReader fieldsF;
    private final int idColumn;

    public NoteCursorMapper(int idColumn,
                            SyncStateReader fieldsC,
                            SyncRecordCursorReader fieldsD,
                            StatusCursorReader fieldsE,
                            NoteRowReader fieldsF) {
        this.idColumn = idColumn;
        this.fieldsC = fieldsC;
        this.fieldsD = fieldsD;
        this.fieldsE = fieldsE;
        this.fieldsF = fieldsF;
    }

    /**
     * The "_id" index is resolved with addAndGetIndex, and each sub-reader is built from the same
     * column-name list.
     */
    public static NoteCursorMapper fromColumnNames
            (List<String> columnNames) {
        int idColumn = addAndGetIndex(columnNames, "_id");
        SyncStateReader fieldsC = SyncStateReader
                .fromColumns(columnNames);
        SyncRecordCursorReader fieldsD =
                SyncRecordCursorReader.fromColumnNames
                        (columnNames);
        StatusCursorReader fieldsE = StatusCursorReader
                .fromColumnNames(columnNames);
        NoteRowReader fieldsF =
                NoteRowReader.fromColumnNames(columnNames);

        return new NoteCursorMapper(idColumn,
                fieldsC,
                fieldsD,
                fieldsE,
                fieldsF);
    }

    @Override
    public CheckinItem<String> readRow(Cursor c) throws SyncException2 {
        // The id, sync state, record key and status are read for every row, whatever its state.
        Integer id = readValue(c, idColumn, Integer.class);
        SyncState state = fieldsC.readRow(c);
        Key metadata = fieldsD.readRow(c);
        Status attributes = fieldsE.readRow(c);
        // Only staged rows carry their title and content. A row that is not staged gets a null
        // body, so consumers must handle null content.
        if (state.isStaged()) {
            NoteBody<String> content = fieldsF.readRow(c);
            return new CheckinItem<>(id, metadata, attributes,
                    content);
        } else {
            return new CheckinItem<>(id, metadata, attributes, null);
        }
    }
}
