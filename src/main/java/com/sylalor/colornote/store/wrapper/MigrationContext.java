/*
 * Logging decorator around a NoteItem: every call is forwarded to the delegate unchanged. Before
 * the call it writes the SQL, table, values and arguments to the "ColorNote.DatabaseLogging"
 * logger, and afterwards it logs the returned count or cursor columns. Writes and transaction
 * markers log at FINE while queries and results log at FINER, so each level can be enabled on its
 * own. If the delegate throws, only the lines written before the call appear.
 */
package com.sylalor.colornote.store.wrapper;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.util.TextUtils2;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationContext implements NoteItem {
    /**
     * Each instance looks the logger up by name; java.util.logging returns the same named logger
     * each time.
     */
    private final Logger logger = Logger.getLogger("ColorNote.DatabaseLogging");
    private final NoteItem delegate;

    public MigrationContext(NoteItem delegate) {
        this.delegate = delegate;
    }

    /**
     * Logs at FINER and hands the count back unchanged, so the caller can use it inline.
     */
    private int logResult(int count) {
        logger.log(Level.FINER, "- returns: " + count);
        return count;
    }


    /**
     * Same as logResult but for the long row id returned by insert.
     */
    private long logLongResult(long count) {
        logger.log(Level.FINER, "- returns: " + count);
        return count;
    }

    private Cursor logCursor(Cursor cursor) {
        logger.log(Level.FINER, "- returns a cursor: ");
        // Only column names are read, which does not move the cursor, so the caller still starts
        // before the first row.
        logger.log(Level.FINER, "  - columns: " + TextUtils2.joinAll(", ", cursor.getColumnNames()));
        return cursor;
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public int updateRaw(String query, Object[] args) throws ProcessingException {
        logger.log(Level.FINE, "updating (raw):");
        logger.log(Level.FINE, "- sql: " + query);
        // Arguments are turned into text by string concatenation, so null prints as "null"; for
        // args {5, null} the line reads "- args: 5, null". Empty or null arrays log nothing.
        if (args != null && args.length > 0) {
            String[] strings = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                strings[i] = "" + args[i];
            }
            logger.log(Level.FINE, "- args: " + TextUtils2.joinAll(", ", strings));
        }
        int count = delegate.updateRaw(query, args);
        // The value logResult returns is ignored; the delegate's count is returned directly.
        logResult(count);
        return count;
    }

    @Override
    public Cursor queryRaw(String query, String[] args) throws ProcessingException {
        // Queries log at FINER, one step below writes, so reads stay quiet when only FINE is
        // enabled.
        logger.log(Level.FINER, "querying (raw):");
        logger.log(Level.FINER, "- sql: " + query);
        if (args != null && args.length > 0) {
            logger.log(Level.FINER, "- stringArgs: " + TextUtils2.joinAll(", ", args));
        }
        Cursor cursor = delegate.queryRaw(query, args);
        logCursor(cursor);
        return cursor;
    }

    @Override
    public void beginTransaction() throws ProcessingException {
        // Logged before the delegate call, so the marker appears even when starting the
        // transaction fails.
        logger.log(Level.FINE, "==== TXN Begin ===");
        delegate.beginTransaction();
    }

    @Override
    public int delete(String table, String where, String[] args) throws ProcessingException {
        logger.log(Level.FINE, "deleting:");
        logger.log(Level.FINE, "- table: " + table);
        logger.log(Level.FINE, "- where: " + where);
        if (args != null && args.length > 0) {
            logger.log(Level.FINE, "- whereArgs: " + TextUtils2.joinAll(", ", args));
        }
        int result = delegate.delete(table, where, args);
        logResult(result);
        return result;
    }

    @Override
    public void endTransaction() throws ProcessingException {
        // Logged after the delegate call, so the End marker appears only when ending succeeds.
        delegate.endTransaction();
        logger.log(Level.FINE, "==== TXN End =====");
    }

    @Override
    public void execSQL(String sql, Object[] args) throws ProcessingException {
        logger.log(Level.FINE, "executing (raw):");
        logger.log(Level.FINE, "- sql: " + sql);
        if (args != null && args.length > 0) {
            String[] strings = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                strings[i] = "" + args[i];
            }
            logger.log(Level.FINE, "- args: " + TextUtils2.joinAll(", ", strings));
        }
        delegate.execSQL(sql, args);
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues contentValues) throws ProcessingException {
        logger.log(Level.FINE, "inserting into:");
        logger.log(Level.FINE, "- table: " + table);
        // Relies on ContentValues.toString to print every key and value.
        logger.log(Level.FINE, "- values: " + contentValues);
        long result = delegate.insert(table, nullColumnHack, contentValues);
        logLongResult(result);
        return result;
    }

    @Override
    public void setTransactionSuccessful() throws ProcessingException {
        // The success marker is written before the delegate call, so it shows even if marking the
        // transaction fails.
        logger.log(Level.FINE, "---- TXN Success -");
        delegate.setTransactionSuccessful();
    }

    @Override
    public int update(String table, ContentValues contentValues, String where, String[] whereArgs) throws ProcessingException {
        logger.log(Level.FINE, "updating:");
        logger.log(Level.FINE, "- table: " + table);
        logger.log(Level.FINE, "- values: " + contentValues);
        logger.log(Level.FINE, "- where: " + where);
        // The where clause is logged even when null; arguments are logged only when some are
        // present.
        if (whereArgs != null && whereArgs.length > 0) {
            logger.log(Level.FINE, "- whereArgs: " + TextUtils2.joinAll(", ", whereArgs));
        }

        int result = delegate.update(table, contentValues, where, whereArgs);
        logResult(result);
        return result;
    }
}
