/*
 * Writes a Key into ContentValues as a UUID string column and a revision column, named uuid and
 * revision by default.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import app.db.codec.UuidCodec;
import com.sylalor.colornote.store.ValuesWriter;

public class SyncRecordValuesWriter implements ValuesWriter<Key> {
  private final String uuidColumn;
  private final String revisionColumn;

  public SyncRecordValuesWriter(String uuidColumn, String revisionColumn) {
    this.uuidColumn = uuidColumn;
    this.revisionColumn = revisionColumn;
  }

  public static SyncRecordValuesWriter createDefault() {
    return new SyncRecordValuesWriter("uuid", "revision");
  }

  @Override
  public void writeValues(ContentValues values, Key o) {
    values.put(uuidColumn, UuidCodec.instance.encode(o.uuid));
    // The revision is widened to Long for storage, and SyncRecordCursorReader reads it back as an
    // Integer.
    values.put(revisionColumn, Long.valueOf(o.revision));
  }
}
