/*
 * Gives notes that lack a usable uuid a freshly generated random one, stored in the form UuidCodec
 * encodes. assignMissingUuids scans every note through a LockedDatabase and also replaces uuids
 * that fail to decode. assignUuids goes through a NoteItem and only touches rows whose uuid IS
 * NULL. Both write with setUuidSql one row at a time and return how many rows were actually
 * changed.
 */
package com.sylalor.colornote.data;

import android.database.Cursor;

import app.db.codec.UuidCodec;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.SyncException2;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NoteUuidAssigner {
    final private static Logger logger = Logger.getLogger("ColorNote.NoteUUIDGenerator");
    final private NoteQueries queries;

    public NoteUuidAssigner() {
        this.queries = new NoteQueries();
    }

    /**
     * Updates run while the cursor is still open. A row is counted only when the update reports
     * exactly one change, so an id that matched nothing adds 0.
     */
    public int assignMissingUuids(LockedDatabase db) {
        int touched = 0;

        Cursor cursor = db.rawQuery(queries.selectIdUuidSql, new String[0]);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("_id");
            int uuidIndex = cursor.getColumnIndexOrThrow("uuid");
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String encodedUuid = cursor.getString(uuidIndex);
                UUID uuid = null;
                try {
                    // decode takes no null; a missing uuid stays null and gets one below
                    uuid = encodedUuid != null ? UuidCodec.instance.decode(encodedUuid) : null;
                } catch (SyncException2 e) {
                    // A decode failure is logged and uuid stays null, so the row gets a new uuid
                    // and the scan carries on.
                    logger.log(Level.WARNING, "Malformed UUID stored", e);
                }
                if (uuid == null) {
                    // missing or malformed uuid: assign a fresh one
                    UUID newUuid = UUID.randomUUID();
                    int numChanged = db.execSqlAndCountChanges(
                            queries.setUuidSql,
                            new Object[]{UuidCodec.instance.encode(newUuid), id});
                    if (numChanged == 1) {
                        logger.log(Level.FINE, "Note #{0} - {1}", new Object[]{id, newUuid});
                        touched += 1;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return touched;
    }

    public int assignUuids(NoteItem noteItem) throws ProcessingException {
        int touched = 0;
        Cursor cursor = noteItem.queryRaw(queries.selectIdWithoutUuidSql, new String[0]);
        try {
            while (cursor.moveToNext()) {
                // Column 0 is _id, the only column selectIdWithoutUuidSql returns.
                long id = cursor.getLong(0);
                UUID newUuid = UUID.randomUUID();
                int numChanged = noteItem.updateRaw(
                        queries.setUuidSql,
                        new Object[]{UuidCodec.instance.encode(newUuid), id});
                if (numChanged == 1) {
                    logger.log(Level.FINE, "Note #{0} - {1}", new Object[]{id, newUuid});
                    touched += 1;
                }
            }
        } finally {
            // Closing in finally releases the cursor even when an exception leaves the loop early.
            cursor.close();
        }
        return touched;
    }
}
