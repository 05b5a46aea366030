/*
 * Reads a DeviceState from one cursor column of JSON text, the counterpart of FbAccessWriter;
 * unlike the auth token reader, it reads the column with readMappedNonNull.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;
import com.sylalor.colornote.sync.json.JsonCodec;

public class FbAccessCursorReader extends CursorReader<DeviceState> {
    private final JsonCodec jsonWriter = new JsonCodec(true);
    private final DeviceStateMapper mapper = new DeviceStateMapper();

    private final int columnIndex;

    public FbAccessCursorReader(int column) {
        this.columnIndex = column;
    }

    @Override
    public DeviceState readRow(Cursor cursor) throws SyncException2 {
        Object map = CursorReader.readMappedNonNull(cursor, columnIndex, String.class, jsonWriter);
        // Any exception from decoding, checked or not, is wrapped in SyncException2, so callers
        // see one failure type per row.
        try {
            return mapper.erasedView().decode(map);
        } catch (Exception e) {
            throw new SyncException2(e);
        }
    }

}
