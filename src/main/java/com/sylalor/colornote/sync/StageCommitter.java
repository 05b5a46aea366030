/*
 * Applies one note's check-in answer to the notes table through NoteItem. commit dispatches on the
 * status. A 409 goes to resolveConflict, which rereads the row with readLocal, lets the note
 * type's compareModified choose between the two copies, and then either writes the server copy
 * over the row or moves the local note onto the server's revision. Each StageResult carries the
 * counts the caller adds up.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.notetype.NoteType;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import app.db.codec.UuidCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applies the server's answer for one staged note: 200 takes the new revision, 400 leaves the note
 * staged, 409 resolves the conflict the way the note's type compares the two copies.
 */
public class StageCommitter {
    private final Reporter reporter;
    private final NoteItem db;
    private final Runnable onChanged;
    private final NoteQueries queries = new NoteQueries();
    /**
     * The two readers below add their columns to this list as they are built. Field initializers
     * run in declaration order, so this list must stay above them, and readLocal selects exactly
     * these columns.
     */
    private final List<String> columns = new ArrayList<String>();
    private final NoteCursorMapper cursorMapper = NoteCursorMapper.fromColumnNames(columns);
    /**
     * A second reader on the same projection, so a single query serves both readers.
     */
    private final NoteRowReader bodyReader = NoteRowReader.fromColumnNames(columns);
    private final SyncRecordValuesWriter recordValuesWriter = SyncRecordValuesWriter.createDefault();
    private final NoteContentValuesMapper contentValuesMapper = NoteContentValuesMapper.create();
    private final NoteValuesMapper valuesMapper = NoteValuesMapper.create();
    private final SyncStateWriter stateWriter = SyncStateWriter.createDefault();

    public static class CommitException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public StageCommitter(Reporter reporter, NoteItem db, Runnable onChanged) {
        this.reporter = reporter;
        this.db = db;
        this.onChanged = onChanged;
    }

    /**
     * The entry's key is the local row id. Its value holds the status and, for a 409, the server's
     * conflicting copy.
     */
    public StageResult commit(Map.Entry<Long, NoteCheckinResult<SyncRecordHolder>> entry)
            throws ProcessingException {
        long id = entry.getKey();
        NoteCheckinResult<SyncRecordHolder> result = entry.getValue();
        switch (result.status) {
            case 200:
                // The id and revision are built into the SQL itself, so no bind arguments are
                // passed.
                db.updateRaw(queries.updateRevisionSql(id, result.revision), new Object[]{});
                return new StageResult(true, 0, null, 1, 0);
            case 409:
                return resolveConflict(id, result.conflict);
            // Any other status, 400 included, counts as one bad result and writes nothing.
            default:
                return new StageResult(false, 1, null, 0, 0);
        }
    }

    private StageResult resolveConflict(long id, SyncRecordHolder holder) throws ProcessingException {
        // May be null; a null copy, like a missing local row, leads to the early return that hands
        // back the server's encrypted item.
        SyncItem<String> cloud = holder.copyWithTag();
        CheckinItem<String> record = readLocal(id);
        if (cloud == null || record == null) {
            // kept for a later try; the note stays staged and goes back to dirty
            return new StageResult(false, 0, holder.item, 0, 1);
        }
        SyncItem<String> local = new SyncItem<String>(record.properties, record.attributes, record.content);
        // The local note's type decides between the copies, even when the server copy has a
        // different type.
        int winner = NoteType.forType(local.status.noteType).compareModified(local, cloud);
        // On 3 the server copy replaces the local row. All four writers fill one ContentValues, so
        // the key, status, body and a SyncState of (0, 0) are written in a single update.
        if (winner == 3) {
            ContentValues values = new ContentValues();
            recordValuesWriter.writeValues(values, cloud.key);
            contentValuesMapper.writeValues(values, cloud.status);
            valuesMapper.writeValues(values, cloud.data);
            stateWriter.writeValues(values, new SyncState(0, 0));
            db.update("notes", values, queries.equalsValue("_id", id), null);
            onChanged.run();
        } else {
            // the local copy wins: it is sent again on the server's revision
            db.updateRaw(queries.updateRevisionByUuidSql(cloud.key.revision),
                    new Object[]{UuidCodec.instance.encode(cloud.key.uuid)});
        }
        // Both branches count one conflict, return no item and are not flagged.
        return new StageResult(false, 0, null, 0, 1);
    }

    /**
     * Returns null when no row has this id or when the row fails to map; the finally block closes
     * the cursor on every path.
     */
    private CheckinItem<String> readLocal(long id) throws ProcessingException {
        String sql = queries.selectNotesSql(columns) + queries.whereSql(queries.equalsValue("_id", id));
        Cursor cursor = db.queryRaw(sql, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CheckinItem<String> record = cursorMapper.readRow(cursor);
            // a status-only change is staged without its body; the row holds the synced body
            return record.content != null ? record : new CheckinItem<String>(record.id,
                    record.properties, record.attributes, bodyReader.readRow(cursor));
        } catch (SyncException2 e) {
            // A mapping failure is reported rather than thrown, which sends resolveConflict to its
            // early return.
            ReportBuilder report = reporter.newBuilder();
            report.setName("StageCommitter.readLocal()");
            report.setThrowable(e);
            report.send();
            return null;
        } finally {
            cursor.close();
        }
    }
}
