/*
 * Reads a Key, made of a UUID and a revision, from each row of a cursor whose column positions
 * were fixed when the reader was built.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import app.db.codec.UuidCodec;
import com.sylalor.colornote.store.CursorReader;

import java.util.List;
import java.util.UUID;

public class SyncRecordCursorReader extends CursorReader<Key> {
  private final int uuidColumn;
  private final int revisionColumn;

  public SyncRecordCursorReader(int uuidColumn, int revisionColumn) {
    this.uuidColumn = uuidColumn;
    this.revisionColumn = revisionColumn;
  }

  public static SyncRecordCursorReader fromColumnNames(List<String> cols) {
    // The indexes are taken from cols when the reader is built, so readRow is only correct for
    // cursors queried with that same column list.
    int uuidColumn = CursorReader.addAndGetIndex(cols, "uuid");
    int revisionColumn = CursorReader.addAndGetIndex(cols, "revision");

    return new SyncRecordCursorReader(uuidColumn, revisionColumn);
  }

  @Override
  public Key readRow(Cursor cursor) throws SyncException2 {
    // The UUID is stored as a string and decoded with UuidCodec, the reverse of what
    // SyncRecordValuesWriter does.
    UUID uuid = CursorReader.readMapped(cursor, uuidColumn, String.class, UuidCodec.instance);
    int revision = CursorReader.readValue(cursor, revisionColumn, Integer.class);

    return new Key(uuid, revision);
  }
}
