/*
 * Serves notes stored in SQLite to content resolvers and the search framework, and builds and
 * migrates that database. Each call matches its URI to a code, takes the shared read lock from
 * NoteDatabaseManager, runs against a session from the static dbManager, and on writes notifies
 * observers of the URI and schedules a backup. updateNotes and insert stamp modification dates and
 * set the dirty bits used by sync, so every note write goes through them. The static dbHelper and
 * dbManager pair is built lazily by initDatabase and is shared by all provider instances and
 * static callers; onCreate builds it before any request arrives. DatabaseHelper creates or
 * migrates the notes and SyncAccount tables first and then hands the same connection to
 * DataHolder.store for its own tables.
 */
package com.sylalor.colornote.data;

import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.sylalor.colornote.ApplicationReporter;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.store.sqlite.SqlDatabaseAdapter;
import com.sylalor.colornote.store.wrapper.MigrationContext;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import app.data.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provider instances keep no database state of their own; everything goes through the static
 * dbHelper and dbManager below.
 */
public class NoteProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher; query, update, delete, insert and getType all switch on
     * these values.
     */
    private static final int NOTES = 1;

    private static final int NOTE_ID = 2;

    /**
     * Columns fetched for search suggestions and shortcuts; buildSuggestionRow reads _id and title
     * from them by name.
     */
    private static final String[] noteColumns = new String[] {
            "_id", "title", "encrypted",
    };

    /**
     * Column layout of every suggestion cursor; buildSuggestionRow must return its six values in
     * exactly this order.
     */
    private static final String[] suggestColumns = new String[] {
            BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_SPINNER_WHILE_REFRESHING,
    };

    private static final int SEARCH_SUGGESTIONS = 3;

    private static final int SEARCH_SHORTCUT = 4;

    private static final int NOTE_TOTAL = 5;

    private static final int NOTE_TITLE = 6;

    // URI 매핑을 위한 컨스턴트
    private static final int TEMPNOTES = 10;

    private static final int TEMPNOTE_ID = 11;

    private static final int TEMPNOTE_TITLE = 12;

    private static final UriMatcher uriMatcher;
    static {
        // Unregistered URIs match NO_MATCH, which falls to the default branch of each switch and
        // throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("note.sylalor.provider.colornote", "notes", NOTES);
        // The # wildcard matches digits only, so a path such as notes/abc does not match NOTE_ID.
        uriMatcher.addURI("note.sylalor.provider.colornote", "notes/#", NOTE_ID);
        uriMatcher.addURI("note.sylalor.provider.colornote", "notes/title/*", NOTE_TITLE);
        uriMatcher.addURI("note.sylalor.provider.colornote", "counts", NOTE_TOTAL);
        // Both the bare suggest path and the one with a trailing term are registered; query tells
        // them apart by counting path segments.
        uriMatcher.addURI("note.sylalor.provider.colornote", SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGESTIONS);
        uriMatcher.addURI("note.sylalor.provider.colornote", SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SEARCH_SUGGESTIONS);
        // Shortcut refresh requests carry the note id as the trailing segment, which queryNoteById
        // parses.
        uriMatcher.addURI("note.sylalor.provider.colornote", SearchManager.SUGGEST_URI_PATH_SHORTCUT,
                SEARCH_SHORTCUT);
        uriMatcher.addURI("note.sylalor.provider.colornote", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
                SEARCH_SHORTCUT);
        uriMatcher.addURI("note.sylalor.provider.colornote", "tempnotes", TEMPNOTES);
        uriMatcher.addURI("note.sylalor.provider.colornote", "tempnotes/#", TEMPNOTE_ID);
        uriMatcher.addURI("note.sylalor.provider.colornote", "tempnotes/title/*", NOTE_TITLE);
    }

    /**
     * Passed to SQLiteQueryBuilder in query, which rejects any requested column that has no entry
     * here; dirty, staged and uuid have none, so callers of query cannot select them by name.
     */
    private static HashMap<String, String> projectionMap;
    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("active_state", "active_state");
        projectionMap.put("account_id", "account_id");
        projectionMap.put("folder_id", "folder_id");
        projectionMap.put("status", "status");
        projectionMap.put("space", "space");
        projectionMap.put("type", "type");
        projectionMap.put("title", "title");
        projectionMap.put("note", "note");
        projectionMap.put("note_ext", "note_ext");
        projectionMap.put("note_type", "note_type");
        projectionMap.put("tags", "tags");
        projectionMap.put("importance", "importance");
        projectionMap.put("created_date", "created_date");
        projectionMap.put("modified_date", "modified_date");
        projectionMap.put("minor_modified_date", "minor_modified_date");
        projectionMap.put("reminder_date", "reminder_date");
        projectionMap.put("reminder_base", "reminder_base");
        projectionMap.put("reminder_last", "reminder_last");
        projectionMap.put("reminder_duration", "reminder_duration");
        projectionMap.put("reminder_type", "reminder_type");
        projectionMap.put("reminder_option", "reminder_option");
        projectionMap.put("reminder_repeat", "reminder_repeat");
        projectionMap.put("reminder_repeat_ends", "reminder_repeat_ends");
        projectionMap.put("latitude", "latitude");
        projectionMap.put("longitude", "longitude");
        projectionMap.put("color_index", "color_index");
        projectionMap.put("encrypted", "encrypted");
        projectionMap.put("revision", "revision");
    }

    /**
     * A provider is constructed before its onCreate runs, so the reporter is initialised before
     * any database work.
     */
    public NoteProvider() {
        new Handler(Looper.getMainLooper());
        ApplicationReporter.init(null);
    }

    /**
     * Rebuilds all data from nothing: notes and SyncAccount are dropped and recreated with their
     * indexes, then the store's tables are dropped and recreated over the same connection. A store
     * failure is logged, reported as critical and rethrown as RuntimeException, so the caller sees
     * the failure, unlike DatabaseHelper.onCreate, which only reports it.
     */
    static void clearAllData(LockedDatabase db) {
        db.execSql("DROP TABLE IF EXISTS notes;");
        db.execSql("DROP TABLE IF EXISTS SyncAccount;");

        // Tables must exist before createIndexes, since every index is declared on notes.
        NoteProvider.createTables(db);
        NoteProvider.createIndexes(db);

        MigrationContext msdb = new MigrationContext(
                new SqlDatabaseAdapter(db)
            );
        try {
            // Drop runs first so that create never meets tables left from earlier data.
            DataHolder.store.drop(msdb);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NoteProvider.clearAllData()", e);
            ReportBuilder r = Reporter.builder();
            r.critical("NoteProvider.clearAllData()");
            r.setThrowable(e);
            r.send();
            throw new RuntimeException(e);
        }
        try {
            DataHolder.store.create(msdb);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "NoteProvider.clearAllData()", e);
            ReportBuilder r = Reporter.builder();
            r.critical("NoteProvider.clearAllData()");
            r.setThrowable(e);
            r.send();
            throw new RuntimeException(e);
        }
    }


    /**
     * database를 닫는다
     */
    public static void closeDatabase() {
        // Clearing the field lets the next initDatabase or getDatabaseManager call build a fresh
        // helper and manager.
        if (NoteProvider.dbHelper != null) {
            NoteProvider.dbHelper.close();
            NoteProvider.dbHelper = null;
        }
    }

    /**
     * Builds one suggestion row from a notes cursor positioned on a row. For _id 42 and title Milk
     * the row is 42, Milk, an empty second line, the note content URI with 42 appended, 42 again
     * as the shortcut id, and true for the refresh spinner. The array is a String[], so every
     * value is handed to MatrixCursor as a string.
     */
    private Object[] buildSuggestionRow(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        String rowIdString = String.valueOf(rowId);

        Object[] columnValues = new String[] {
                rowIdString,
                cursor.getString(cursor.getColumnIndex("title")),
                "",
                ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, rowId).toString(),
                rowIdString,
                "true",
        };
        return columnValues;
    }

    /**
     * Needs the dirty and staged columns, so it must run after createTables; onUpgrade case 3
     * creates the same six indexes.
     */
    static void createIndexes(LockedDatabase db) {
        // create index
        db.execSql("CREATE INDEX idx_note1 ON notes(active_state,account_id,folder_id,space)");
        db.execSql("CREATE INDEX idx_note2 ON notes(reminder_type,reminder_date)");
        db.execSql("CREATE INDEX idx_note3 ON notes(reminder_repeat,reminder_base)");
        db.execSql("CREATE INDEX idx_note4 ON notes(title)");
        db.execSql("CREATE INDEX idx_note_s1 ON notes(dirty)");
        db.execSql("CREATE INDEX idx_note_s2 ON notes(staged)");
    }

    /**
     * Columns declared NOT NULL without a default (type, title, note, note_type, created_date,
     * modified_date, color_index) must be present on insert; insert fills title, note and the
     * dates itself, so callers must supply type, note_type and color_index or insertOrThrow
     * throws. New rows get dirty 1 here unless a value is given, and insert always gives one.
     */
    static void createTables(LockedDatabase db) {
        StringBuilder stat = new StringBuilder();
        stat.append("CREATE TABLE notes (");
        stat.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        stat.append("active_state INTEGER DEFAULT 0,");
        stat.append("account_id INTEGER DEFAULT 0,");
        stat.append("folder_id INTEGER DEFAULT 0,");
        stat.append("status INTEGER DEFAULT 0,");
        stat.append("space INTEGER DEFAULT 0,");
        stat.append("type INTEGER NOT NULL,");
        // LOCALIZED is the Android collation that orders text by the device locale.
        stat.append("title TEXT NOT NULL COLLATE LOCALIZED,");
        stat.append("note TEXT NOT NULL ,");
        stat.append("note_ext TEXT DEFAULT '',");
        stat.append("note_type INTEGER NOT NULL,");
        stat.append("tags TEXT DEFAULT '',");
        stat.append("importance INTEGER DEFAULT 0,");
        stat.append("created_date INTEGER NOT NULL,");
        stat.append("modified_date INTEGER NOT NULL,");
        stat.append("minor_modified_date INTEGER DEFAULT 0,");
        stat.append("reminder_type INTEGER DEFAULT 0,");
        stat.append("reminder_option INTEGER DEFAULT 0,");
        stat.append("reminder_date INTEGER DEFAULT 0,");
        stat.append("reminder_base INTEGER DEFAULT 0,");
        stat.append("reminder_last INTEGER DEFAULT 0,");
        stat.append("reminder_duration INTEGER DEFAULT 0,");
        stat.append("reminder_repeat INTEGER DEFAULT 0,");
        stat.append("reminder_repeat_ends INTEGER DEFAULT 0,");
        stat.append("latitude DOUBLE DEFAULT 0,");
        stat.append("longitude DOUBLE DEFAULT 0,");
        stat.append("color_index INTEGER NOT NULL,");
        stat.append("encrypted INTEGER DEFAULT 0,");
        stat.append("dirty INTEGER DEFAULT 1,");
        stat.append("staged INTEGER DEFAULT 0,");
        stat.append("uuid TEXT,");
        stat.append("revision INTEGER DEFAULT 0");
        stat.append(");");

        db.execSql(stat.toString());

        // Same SyncAccount definition as onUpgrade case 3; both must be changed together so new
        // and migrated databases keep the same shape.
        StringBuilder stat2 = new StringBuilder();
        stat2.append("CREATE TABLE " + "SyncAccount" + "(");
        stat2.append(BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL,");
        stat2.append("client_uuid TEXT,");
        stat2.append("repository_built INTEGER DEFAULT 0 NOT NULL,");
        stat2.append("base_revision INTEGER DEFAULT 0 NOT NULL,");
        stat2.append("auth_token TEXT,");
        stat2.append("email TEXT,");
        stat2.append("colornote_id TEXT,");
        stat2.append("fb_access TEXT,");
        stat2.append("fb_user_name TEXT");
        stat2.append(")");
        db.execSql(stat2.toString());
    }

    private static Logger logger = Logger.getLogger("ColorNote.NoteProvider");

    /**
     * Runs one parameterised UPDATE on notes and returns the changed row count. It puts its
     * timestamps into the caller's ContentValues, then ORs dirty bits into the existing dirty
     * column, so bits set earlier are never cleared here. Example: values {note: x} get
     * minor_modified_date and modified_date set to now, dirty becomes 3, and the statement sets
     * note, minor_modified_date and modified_date through placeholders plus dirty=dirty|3. Values
     * holding only reminder_last add no dates and produce dirty|0, leaving the row's dirty flag as
     * it was.
     */
    static int updateNotes(LockedDatabase db, ContentValues updateValues, String where, String[] whereArgs) {

        // 변경된 컬럼에 따라 minor_modified_date, modified_date 를 갱신하고 dirty 마킹

        Long now = System.currentTimeMillis();
        // reminder_last without reminder_type marks a reminder firing, which the first Korean
        // comment keeps out of sync; clearing it with reminder_date 0 is the one such case that
        // still gets stamped.
        if ((updateValues.containsKey("reminder_last"))
                && (!updateValues.containsKey("reminder_type"))) {
            // 마지막 reminder 시간만 업데이트하는 경우는 sync 대상 아님.
            if ((updateValues.containsKey("reminder_date"))
                    && (updateValues.getAsLong("reminder_date") == 0)) {
                // waiting expired reminder 를 지울때는 sync 대상.
                updateValues.put("minor_modified_date", now);
            }
        } else {
            updateValues.put("minor_modified_date", now);
        }

        // A date the caller supplies is kept, so imports can set their own modified_date.
        if (updateValues.containsKey("note")
                && !updateValues.containsKey("modified_date")) {
            updateValues.put("modified_date", now);
        }

        // Bit 2 follows minor_modified_date and bit 1 follows modified_date, whether this method
        // stamped the value or the caller supplied it.
        int dirty = 0;
        if (updateValues.containsKey("minor_modified_date")) {
            dirty = dirty | 2;
        }
        // 두개 존재하면 3이다
        if (updateValues.containsKey("modified_date")) {
            dirty = dirty | 1;
        }

        ArrayList<Object> inputs = new ArrayList<Object>();

        StringBuilder sql = new StringBuilder(240);
        sql.append("UPDATE ");
        sql.append("notes");
        sql.append(" SET ");
        // update notes set title=?, note=?, dirty=dirty|3
        ArrayList<String> updates = new ArrayList<String>();

        // Values are bound as parameters in the map's iteration order; the placeholders and inputs
        // are built together, so they stay paired whatever that order is.
        for (Map.Entry<String, Object> entry : updateValues.valueSet()) {
            updates.add(entry.getKey() + "=?");
            inputs.add(entry.getValue());
        }
        // dirty is written as a literal rather than a parameter, so it adds no input and keeps the
        // SET placeholders counted exactly.
        updates.add("dirty=dirty|" + dirty);
        sql.append(TextUtils.join(", ", updates));

        // With an empty where the statement updates every row and any whereArgs are ignored;
        // otherwise the where arguments are appended after the SET values, matching their place in
        // the SQL.
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ");
            sql.append(where);
            if (whereArgs != null) {
                inputs.addAll(Arrays.asList(whereArgs));
            }
        }
        return db.execSqlAndCountChanges(sql.toString(), inputs.toArray());
    }

    /**
     * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade when the file's stored version
     * differs from the version passed below.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept for onUpgrade, which reads and writes NoteSettings through it.
         */
        Context context;

        public DatabaseHelper(Context context, String databaseFile) {
            // Schema version 6; onUpgrade has steps for old versions 1 to 5, so raising this
            // number needs a new case at the end of that switch.
            super(context, databaseFile, null, 6);
            this.context = context;
        }

        /**
         * Builds the current schema directly instead of running the upgrade steps. A failure in
         * the store's create is logged and reported but not rethrown, so the database still opens
         * without those tables.
         */
        @Override
        public void onCreate(SQLiteDatabase sdb) {
            LockedDatabase db = new LockedDatabase(sdb);
            NoteProvider.createTables(db);
            NoteProvider.createIndexes(db);

            MigrationContext msdb = new MigrationContext(
                    new SqlDatabaseAdapter(db)
                    );
            try {
                DataHolder.store.create(msdb);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "DatabaseHelper.onCreate()", e);
                ReportBuilder r = Reporter.builder();
                r.critical("DatabaseHelper.onCreate()");
                r.setThrowable(e);
                r.send();
            }

        }

        /**
         * Overriding this stops SQLiteOpenHelper from throwing on a downgrade; the notes and
         * SyncAccount tables are left as they are and only the store is asked to downgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase sdb, final int oldVersion, final int newVersion) {

            ReportBuilder report = Reporter.builder();
            report.debug("DOWNGRADE DB");
            report.setParam("old:" + oldVersion + ", new:" + newVersion);
            report.send();

            LockedDatabase db = new LockedDatabase(sdb);
            MigrationContext msdb = new MigrationContext(new SqlDatabaseAdapter(db));

            try {
                DataHolder.store.downgrade(msdb, oldVersion, newVersion);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "DatabaseHelper.onDowngrade()", e);
                ReportBuilder r = Reporter.builder();
                r.critical("DatabaseHelper.onDowngrade()");
                r.setThrowable(e);
                r.send();
            }
        }

        /**
         * The switch has no break statements, so each case falls into the next: a database at
         * version 3 runs the steps of cases 3, 4 and 5 in order. A version outside 1 to 5 runs
         * none of them. The store upgrade after the switch always runs, whatever the starting
         * version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {

            switch (oldVersion) {
                case 1:
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN status INTEGER DEFAULT 0;");
                // Runs before the case 3 columns are added, so only the columns that exist at
                // version 2 may be used here.
                case 2: // 0~5 까지 6개에서 1~6까지 6개로 바뀜
                    sdb.execSQL("UPDATE notes SET color_index=color_index+1 WHERE color_index <= 5");
                    int version = NoteSettings.getDbVersion(context);
                    if (version <= 5) {
                        NoteSettings.setDbVersion(context, ++version);
                    }
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN folder_id INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN importance INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN note_ext TEXT DEFAULT '';");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN active_state INTEGER DEFAULT 0;");

                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_type INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_option INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_base INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_last INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_duration INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_repeat INTEGER DEFAULT 0;");

                    // update reminders
                    long today = CalendarUtils.startOfDay(System.currentTimeMillis());
                    // Rows with a positive reminder_date and rows with reminder_date -1 are
                    // disjoint, so the two updates never convert the same row twice.
                    sdb.execSQL("UPDATE notes SET reminder_type = 32, reminder_repeat = 0, reminder_base = reminder_date WHERE reminder_date > 0");
                    sdb.execSQL("UPDATE notes SET reminder_type = 16, reminder_repeat = 144, reminder_base = "
                            + today + ", reminder_date = " + today + ", reminder_last = "+ today +" WHERE reminder_date = -1");

                    //  status
                    sdb.execSQL("UPDATE notes SET status = 16 WHERE status = 1");

                    //  type
                    sdb.execSQL("UPDATE notes SET type = 16 WHERE type = 1");

                case 3:
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN account_id INTEGER DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN space INTEGER DEFAULT 0;");
                    // Geo location
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN latitude DOUBLE DEFAULT 0;");
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN longitude DOUBLE DEFAULT 0;");

                    sdb.execSQL("ALTER TABLE notes ADD COLUMN minor_modified_date INTEGER DEFAULT 0;");

                    sdb.execSQL("ALTER TABLE notes ADD COLUMN dirty INTEGER DEFAULT 1");

                    sdb.execSQL("ALTER TABLE notes ADD COLUMN staged INTEGER DEFAULT 0");

                    sdb.execSQL("ALTER TABLE notes ADD COLUMN uuid TEXT");

                    // records revision
                    sdb.execSQL("ALTER TABLE notes ADD COLUMN revision INTEGER DEFAULT 0");

                    // Existing notes get minor_modified_date equal to their modified_date rather
                    // than the column default of 0.
                    sdb.execSQL("UPDATE notes SET minor_modified_date = modified_date");

                    // sync account
                    StringBuilder stat2 = new StringBuilder();
                    stat2.append("CREATE TABLE " + "SyncAccount" + "(");
                    stat2.append(BaseColumns._ID + " INTEGER PRIMARY KEY NOT NULL,");
                    stat2.append("client_uuid TEXT,");
                    stat2.append("repository_built INTEGER DEFAULT 0 NOT NULL,");
                    stat2.append("base_revision INTEGER DEFAULT 0 NOT NULL,");
                    stat2.append("auth_token TEXT,");
                    stat2.append("email TEXT,");
                    stat2.append("colornote_id TEXT,");
                    stat2.append("fb_access TEXT,");
                    stat2.append("fb_user_name TEXT");
                    stat2.append(")");
                    sdb.execSQL(stat2.toString());

                    // create indexes
                    sdb.execSQL("CREATE INDEX idx_note1 ON notes(active_state,account_id,folder_id,space)");
                    sdb.execSQL("CREATE INDEX idx_note2 ON notes(reminder_type,reminder_date)");
                    sdb.execSQL("CREATE INDEX idx_note3 ON notes(reminder_repeat,reminder_base)");
                    sdb.execSQL("CREATE INDEX idx_note4 ON notes(title)");

                    sdb.execSQL("CREATE INDEX idx_note_s1 ON notes(dirty)");
                    sdb.execSQL("CREATE INDEX idx_note_s2 ON notes(staged)");

                case 4:
                    // Only when starting at 4: a database coming through case 3 has just created
                    // SyncAccount with auth_token already, so this ALTER would fail. If the column
                    // exists anyway, the error is logged and ignored.
                    if (oldVersion == 4) {
                        try {
                            sdb.execSQL("ALTER TABLE SyncAccount ADD COLUMN auth_token TEXT;");
                        } catch (Exception e) {
                            ColorNote.log("Column already exists");
                        }
                    }

                    // uuid 가 없는 노트에 uuid 할당
                    LockedDatabase db = new LockedDatabase(sdb);
                    new NoteUuidAssigner ().assignMissingUuids(db);

                case 5:
                    // Every start version up to 5 ends here: sync accounts are removed and every
                    // note is marked dirty, unstaged and at revision 0, so all notes look
                    // unsynced.
                    sdb.execSQL("DELETE FROM SyncAccount");
                    sdb.execSQL("UPDATE notes SET dirty = 1,staged = 0,revision = 0");

                    // SQLiteException is swallowed so a database that already has the column still
                    // finishes the upgrade.
                    try {
                        sdb.execSQL("ALTER TABLE notes ADD COLUMN reminder_repeat_ends INTEGER DEFAULT 0;");
                    } catch (SQLiteException e) {
                        // 이미 컬럼이 있으면 무시
                    }
            }

            // The store's failures are logged and reported but not rethrown, so the notes schema
            // changes above still take effect.
            LockedDatabase db = new LockedDatabase(sdb);
            MigrationContext msdb = new MigrationContext(new SqlDatabaseAdapter(db));

            try {
                DataHolder.store.upgrade(msdb, oldVersion, newVersion);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "DatabaseHelper.onUpgrade()", e);
                ReportBuilder r = Reporter.builder();
                r.critical("DatabaseHelper.onUpgrade()");
                r.setThrowable(e);
                r.send();
            }
        }
    }

    /**
     * Shared by all provider instances and static callers; null means not built yet or closed by
     * closeDatabase.
     */
    static DatabaseHelper dbHelper;

    /**
     * Built together with dbHelper in initDatabase; closeDatabase leaves it set, and the next
     * initDatabase replaces it.
     */
    static NoteDatabaseManager dbManager;

    /**
     * Keyed on dbHelper rather than dbManager, so a closed helper is rebuilt along with a new
     * manager.
     */
    public static NoteDatabaseManager getDatabaseManager(Context context) {
        if (dbHelper == null) {
            initDatabase(context);
        }
        return dbManager;
    }

    /**
     * Returns null for a null or empty term, otherwise at most 15 rows in suggestion layout,
     * newest modified first. The term is lowercased and wrapped as %term%, so Milk becomes %milk%;
     * the same pattern is bound twice, so NoteQuery.getActiveSelection must take exactly two
     * arguments.
     */
    private Cursor searchNotes(LockedDatabase db, String query) {

        if (query == null) {
            query = "";
        }
        query = query.toLowerCase();

        if (query.equals("")) {
            return null;
        }

        final String[] columns = noteColumns;
        final String selection = NoteQuery.getActiveSelection();

        final String[] selectionArgs = new String[] {"%" + query + "%", "%" + query + "%"};

        final Cursor cursor = db.query("notes", columns, selection,
                selectionArgs,
                null, null, "modified_date DESC");

        int count = 0;
        MatrixCursor result = new MatrixCursor(suggestColumns);
        // The 15-row cap stops reading early; the source cursor is closed below whether or not the
        // cap was reached.
        while (cursor.moveToNext() && (count < 15)) {
            result.addRow(buildSuggestionRow(cursor));
            count++;
        }
        cursor.close();
        return result;
    }

    /**
     * Uses the application context so the static helper does not keep an Activity alive; an
     * existing helper is kept as it is.
     */
    public static void initDatabase(Context context) {
        if (NoteProvider.dbHelper == null) {
            NoteProvider.dbHelper = new NoteProvider.DatabaseHelper(
                    context.getApplicationContext(),
                    "colornote.db");
            NoteProvider.dbManager = new NoteDatabaseManager(NoteProvider.dbHelper);
        }
    }

    /**
     * Returns one suggestion row for a note id, or null. A null or non-numeric segment makes
     * Long.valueOf throw NumberFormatException and yields null, and an id with no row also yields
     * null.
     */
    private Cursor queryNoteById(LockedDatabase db, String lastPathSegment) {

        long id = 0;
        try {
            id = Long.valueOf(lastPathSegment);
        } catch (NumberFormatException e) {
            return null;
        }

        Cursor cursor;
        MatrixCursor result = new MatrixCursor(suggestColumns);
        cursor = db.query("notes", noteColumns,
                "_id = ?", new String[] {
                    String.valueOf(id)
                }, null, null, null);
        if (cursor.moveToNext()) {
            result.addRow(buildSuggestionRow(cursor));
            cursor.close();
            return result;
        }
        cursor.close();
        return null;
    }

    /**
     * Makes sure the shared database exists before dispatching, since listeners of DatabaseChanged
     * may read it at once.
     */
    public static void notifyDatabaseChanged(Context context) {
        initDatabase(context);

        ComponentRegistry.instance.getEventBus().dispatch(
                SyncEventType.DatabaseChanged, null
            );
    }

    /**
     * Returns UriMatcher.NO_MATCH for URIs this provider does not handle.
     */
    public static int matchUri(Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Deletes by id or by the caller's clause and returns the row count. A caller in another
     * process without GLOBAL_SEARCH gets 0 silently; -1 is PackageManager.PERMISSION_DENIED.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            if (this.getContext().checkCallingPermission("android.permission.GLOBAL_SEARCH") == -1) {
                return 0;
            }
        }

        int count;
        NoteDatabaseManager.lockRead();
        try {

        LockedDatabase db = dbManager.writableSession();

        switch (uriMatcher.match(uri)) {
            case NOTE_ID:
                // For NOTE_ID the id is combined with the caller's clause inside parentheses, so
                // an OR in that clause stays grouped under the id condition.
                String noteId = uri.getPathSegments().get(1);
                count = db.delete("notes", "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case NOTES:
                count = db.delete("notes", where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified and a backup scheduled even when no row was deleted; an unknown
        // URI throws before either and the finally block still releases the lock.
        getContext().getContentResolver().notifyChange(uri, null);
        scheduleBackup();
        } finally {
            NoteDatabaseManager.unlockRead();
        }
        return count;
    }

    /**
     * Maps each match code to its MIME type; directory codes get a cursor.dir type and single-row
     * codes a cursor.item type.
     */
    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case NOTES:
                return "vnd.android.cursor.dir/vnd.sylalor.colornote.note";

            case NOTE_ID:
                return "vnd.android.cursor.item/vnd.sylalor.colornote.note";

            case SEARCH_SUGGESTIONS:
                return SearchManager.SUGGEST_MIME_TYPE;

            case SEARCH_SHORTCUT:
                return "vnd.android.cursor.item/vnd.android.search.suggest";

            case TEMPNOTES:
                return "vnd.android.cursor.dir/vnd.sylalor.colornote.note";

            case TEMPNOTE_ID:
                return "vnd.android.cursor.item/vnd.sylalor.colornote.note";

            case NOTE_TITLE:
                return "vnd.android.cursor.item/vnd.sylalor.colornote.note.title";

            case TEMPNOTE_TITLE:
                return "vnd.android.cursor.item/vnd.sylalor.colornote.note.title";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only the notes URI and returns the new note's content URI. The values are copied, so
     * the caller's object is left as it was. A caller in another process without GLOBAL_SEARCH
     * gets null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            if (this.getContext().checkCallingPermission("android.permission.GLOBAL_SEARCH") == -1) {
                return null;
            }
        }

        NoteDatabaseManager.lockRead();
        try {

        LockedDatabase db = dbManager.writableSession();

        ContentValues initialValues;
        long rowID;
        String table;
        switch (NoteProvider.uriMatcher.match(uri)) {
            case NOTES:
                table = "notes";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        boolean defaultTitle = false;
        boolean defaultNote = false;
        if (values != null) {
            initialValues = new ContentValues(values);
        } else {
            initialValues = new ContentValues();
        }

        // 기본값으로 생성한다
        Long now = System.currentTimeMillis();
        // Caller-supplied dates are kept; only missing ones become now.
        if (initialValues.containsKey("created_date") == false) {
            initialValues.put("created_date", now);
        }
        if (initialValues.containsKey("modified_date") == false) {
            initialValues.put("modified_date", now);
        }

        // new note 모두 sync 대상
        initialValues.put("minor_modified_date", now);

        // UUID 할당
        initialValues.put("uuid", UUID.randomUUID().toString());
        initialValues.put("revision", 0);

        if (initialValues.containsKey("title") == false) {
            defaultTitle = true;
            initialValues.put("title", "");
        }
        if (initialValues.containsKey("note") == false) {
            defaultNote = true;
            initialValues.put("note", "");
        }

        // Example: values with active_state 256 and neither title nor note give dirty 0; passing
        // title explicitly, even as an empty string, counts as supplied and gives dirty 3.
        Integer activeState = initialValues.getAsInteger("active_state");
        // 제목과 내용 없이 active_state 256 으로 생성되는 경우만 dirty clear.
        if (defaultTitle == true && defaultNote == true && activeState != null
                && activeState == 256) {
            initialValues.put("dirty", 0);
        } else {
            initialValues.put("dirty", 3);
        }

        // Throws on a constraint failure, such as a missing color_index; the column named here is
        // only used if the values were empty, which they never are after the defaults above.
        rowID = db.insertOrThrow(table, "note", initialValues);
        // Any row id that is not positive falls through to the SQLException below, and finally
        // still releases the lock.
        if (rowID > 0) {
            Uri noteUri = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(noteUri, null);
            scheduleBackup();
            return noteUri;
        }
        throw new SQLException("NoteProvider : Failed to insert row into " + uri);
        } finally {
            NoteDatabaseManager.unlockRead();
        }
    }

    /**
     * Called after each successful write so the background work does not run on the calling
     * thread.
     */
    public void scheduleBackup() {
        NotifyBackupTask task = new NotifyBackupTask(getContext());
        task.execute();
    }

    /**
     * Records the backup time in BackupSettings and calls BackupManager.dataChanged for the app's
     * package, which asks the system to schedule a backup pass; it returns 0 and the two callbacks
     * do nothing.
     */
    private static class NotifyBackupTask extends AsyncTask<String, Integer, Long> {

        Context context;

        NotifyBackupTask(Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(String... texts) {
            BackupSettings.setBackupTime(context, System.currentTimeMillis());
            BackupManager.dataChanged(context.getPackageName());
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Only builds the shared helper and manager; returning true tells the system the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        NoteProvider.initDatabase(getContext());
        return true;
    }

    /**
     * Builds a cursor for the matched URI, filtered by the caller's selection, and registers it
     * for change notification on that URI. A caller in another process without GLOBAL_SEARCH gets
     * null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            if (this.getContext().checkCallingPermission("android.permission.GLOBAL_SEARCH") == -1) {
                return null;
            }
        }

        NoteDatabaseManager.lockRead();
        try {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("notes");
        qb.setProjectionMap(projectionMap);
        // In strict mode SQLiteQueryBuilder checks the selection more tightly against clauses that
        // could break out of the WHERE.
        qb.setStrict(true);

        LockedDatabase db = null;

        switch (uriMatcher.match(uri)) {
            case NOTES:
                db = dbManager.readableSession();
                break;

            case NOTE_ID:
                db = dbManager.readableSession();
                // appendWhere text is joined with the caller's selection by AND, so the id limits
                // any selection the caller passes.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Returns one row per color_index with its count in notes_count, filtered by the
            // caller's selection; it uses its own builder without the projection map, so the
            // aliased columns are accepted. It returns before the default ordering is chosen, and
            // finally still releases the lock.
            case NOTE_TOTAL: // database 에서 직접 summary 를 하도록...
                db = dbManager.readableSession();
                SQLiteQueryBuilder countQb = new SQLiteQueryBuilder();
                countQb.setTables("notes");
                countQb.setStrict(true);
                Cursor counts = countQb.query(db.getDatabase(),
                        new String[] { "count(*) as notes_count", "color_index" },
                        selection, selectionArgs, "color_index", null, null);
                counts.setNotificationUri(this.getContext().getContentResolver(), uri);
                return counts;

            case SEARCH_SUGGESTIONS:
                // With only the suggest path segment there is no term, so searchNotes receives
                // null and returns a null cursor.
                String query = (uri.getPathSegments().size() > 1)
                        ? uri.getLastPathSegment().toLowerCase() : null;

                db = dbManager.readableSession();
                Cursor c = searchNotes(db, query);

                return c;

            case SEARCH_SHORTCUT:
                String lastPathSegment = (uri.getPathSegments().size() > 1)
                        ? uri.getLastPathSegment()
                        : null;

                db = dbManager.readableSession();
                Cursor noteCursor = queryNoteById(db, lastPathSegment);

                return noteCursor;

            case NOTE_TITLE:
                db = dbManager.readableSession();
                // Segment 2 is the text after title/ in the path. Single quotes are doubled so the
                // title stays one SQL literal: O'Neil becomes 'O''Neil'.
                String title = uri.getPathSegments().get(2);
                if (title != null) {
                    title = title.replace("'", "''");
                }
                qb.appendWhere("title = '" + title + "'");
                break;

            case TEMPNOTES:
                // Temp-note URIs read from the database held by DatabaseManager, not from
                // dbManager, while using the same table and projection map.
                db = DatabaseManager.getInstance(getContext()).getDatabase();
                break;

            case TEMPNOTE_ID:
                db = DatabaseManager.getInstance(getContext()).getDatabase();
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // With no sort order given, the newest modified notes come first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "modified_date DESC";
        } else {
            orderBy = sortOrder;
        }

        Cursor result;
        result = qb.query(db.getDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        result.setNotificationUri(this.getContext().getContentResolver(), uri);
        return result;

        } finally {
            NoteDatabaseManager.unlockRead();
        }
    }

    /**
     * Updates through updateNotes, so dates and dirty bits are stamped the same way for every URI.
     * A caller in another process without GLOBAL_SEARCH gets 0.
     */
    @Override
    public int update(Uri uri, ContentValues updateValues, String where, String[] whereArgs) {
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            if (this.getContext().checkCallingPermission("android.permission.GLOBAL_SEARCH") == -1) {
                return 0;
            }
        }
        int count;

        NoteDatabaseManager.lockRead();
        try {

        LockedDatabase db;

        db = dbManager.writableSession();

        switch (uriMatcher.match(uri)) {
            case NOTES:
                count = updateNotes(db, updateValues, where, whereArgs);
                break;
            case NOTE_ID: {
                String noteId = uri.getPathSegments().get(1);
                count = updateNotes(
                        db,
                        updateValues,
                        "_id=" + noteId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            }
            case TEMPNOTE_ID: {
                // A temp-note update is reported as critical with a stack trace and is then still
                // carried out on the DatabaseManager database.
                ReportBuilder r = Reporter.builder();
                r.critical("INVALID TEMPNOTE UPDATE");
                r.withStackTrace();
                r.send();
                String noteId = uri.getPathSegments().get(1);
                count = updateNotes(
                        DatabaseManager.getInstance(getContext()).getDatabase(),
                        updateValues,
                        "_id=" + noteId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Runs for every matched URI even when no row changed; an unknown URI throws before it and
        // the lock is still released in finally.
        getContext().getContentResolver().notifyChange(uri, null);
        scheduleBackup();

        } finally {
            NoteDatabaseManager.unlockRead();
        }

        return count;
    }
}
