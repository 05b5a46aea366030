/*
 * writeBackup reads every row of the notes content URI into JSON, writes it to the internal backup
 * folder and copies it to the primary external folder. listBackups and findBackup scan all folders
 * in getAllDirs order and pick backup files by the id that parseFileId takes from the name.
 * restoreBackup first has loadBackup insert the chosen backup's rows into DatabaseManager's temp
 * database. It then reads those rows through TEMP_CONTENT_URI, writes them into the live notes
 * with the content resolver, and finally closes the manager.
 */
package com.sylalor.colornote.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local backups of the notes. A backup is a JSON file "backup-SECONDS-TYPE.json" (type 1 manual,
 * 2 auto) in the app's own backup folder, copied to the external one when there is one. A backup
 * is listed as a SyncLogEntry: the file id (its seconds) as sync version, the type as result code,
 * the note count as error count and the folders holding it as messages.
 */
public class BackupPaths {

    private static final Logger logger = Logger.getLogger("ColorNote.BackupPaths");

    static final int TYPE_MANUAL = 1;
    static final int TYPE_AUTO = 2;

    private final Context context;

    public BackupPaths(Context context) {
        // Only the application context is kept, so an instance made from an activity does not hold
        // on to that activity.
        this.context = context.getApplicationContext();
    }

    public String getBackupDir() {
        return new File(context.getFilesDir(), "backup").getAbsolutePath();
    }

    /**
     * Null while no external storage is mounted.
     */
    public String getSdcardBackupDir() {
        File dir = context.getExternalFilesDir("backup");
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * The backup folders of the other external storages (secondary cards), without the primary one.
     */
    public List<String> getSdcardBackupDirs() {
        List<String> dirs = new ArrayList<String>();
        File[] all = ContextCompat.getExternalFilesDirs(context, "backup");
        // Index 0 is the primary external folder, which getSdcardBackupDir already returns, so the
        // loop starts at 1. Entries for storage that is not available are null and are skipped.
        for (int i = 1; i < all.length; i++) {
            if (all[i] != null) {
                dirs.add(all[i].getAbsolutePath());
            }
        }
        return dirs;
    }

    private List<String> getAllDirs() {
        List<String> dirs = new ArrayList<String>();
        // The internal folder comes first, so findBackup returns the internal copy when several
        // folders hold one, and listBackups reads its entry from there.
        dirs.add(getBackupDir());
        String sdcard = getSdcardBackupDir();
        if (sdcard != null) {
            dirs.add(sdcard);
        }
        dirs.addAll(getSdcardBackupDirs());
        return dirs;
    }

    /**
     * Removes every backup file in every backup folder.
     */
    public void clear() {
        for (String dir : getAllDirs()) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                // Only names that parseFileId accepts with a nonzero id are deleted, so any other
                // file in the folders stays.
                if (parseFileId(f.getName()) != 0) {
                    f.delete();
                }
            }
        }
    }

    /**
     * A backup asked for by the user (before sign-up).
     */
    public static void createBackup(Context context) {
        new BackupPaths(context).writeBackup(TYPE_MANUAL);
    }

    /**
     * The automatic backup of the daily job and LocalBackupService; records its time so the
     * 18-hour rule of BackgroundSyncCommon.needsLocalBackup counts from it.
     */
    public static void performLocalBackup(Context context) {
        long now = System.currentTimeMillis();
        // The time is recorded only when the internal copy was written; whether the external copy
        // succeeded has no effect on it.
        if (new BackupPaths(context).writeBackup(TYPE_AUTO, now) != null) {
            AuthStorage.setLastLocalBackupTime(context, now);
        }
    }

    File writeBackup(int type) {
        return writeBackup(type, System.currentTimeMillis());
    }

    /**
     * Writes all notes to a new backup file; returns it, or null when it could not be written.
     */
    File writeBackup(int type, long time) {
        // The name uses whole seconds: a time of 12345678 ms in an auto backup gives
        // "backup-12345-2.json". A second backup of the same type within the same second gets the
        // same name and overwrites the first.
        String name = "backup-" + (time / 1000) + "-" + type + ".json";
        byte[] data;
        try {
            data = exportNotes(time, type).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BackupPaths.writeBackup", e);
            return null;
        }

        File internal = new File(getBackupDir(), name);
        // The internal copy must succeed or the method returns null. The result of the external
        // copy is ignored.
        if (!writeFile(internal, data)) {
            return null;
        }
        String sdcard = getSdcardBackupDir();
        if (sdcard != null) {
            writeFile(new File(sdcard, name), data);
        }
        return internal;
    }

    private JSONObject exportNotes(long time, int type) throws JSONException {
        JSONArray notes = new JSONArray();
        // Queries every column of every note, ordered by _id. A null cursor leaves the notes array
        // empty, and the backup is still written.
        Cursor cursor = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                null, null, null, "_id");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject note = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String column = cursor.getColumnName(i);
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                note.put(column, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                note.put(column, cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                note.put(column, cursor.getString(i));
                                break;
                            // BLOB and NULL values are skipped, so a column that is null in a row
                            // is missing from that note's JSON.
                            default:
                                break;
                        }
                    }
                    notes.put(note);
                }
            } finally {
                cursor.close();
            }
        }
        JSONObject backup = new JSONObject();
        backup.put("created", time);
        backup.put("type", type);
        backup.put("notes", notes);
        return backup;
    }

    private static boolean writeFile(File file, byte[] data) {
        // mkdirs creates the backup folder on the first write. If the write fails, the partly
        // written file is deleted and the method returns false.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "BackupPaths.writeFile " + file, e);
            file.delete();
            return false;
        }
    }

    /**
     * "backup-SECONDS-TYPE.json" gives SECONDS; any other name gives 0.
     */
    static int parseFileId(String name) {
        if (!name.startsWith("backup-") || !name.endsWith(".json")) {
            return 0;
        }
        // The substring drops the 7 characters of "backup-" and the 5 of ".json":
        // "backup-12345-2.json" gives "12345-2", which splits into ["12345","2"] and returns
        // 12345. The type part is not parsed, and a seconds value outside the int range falls to
        // the NumberFormatException branch and gives 0.
        String[] parts = name.substring(7, name.length() - 5).split("-");
        if (parts.length != 2) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The backups found in the backup folders, newest first; a file held by several folders is
     * one entry.
     */
    public List<SyncLogEntry> listBackups() {
        Map<String, SyncLogEntry> entries = new LinkedHashMap<String, SyncLogEntry>();
        for (String dir : getAllDirs()) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                int id = parseFileId(f.getName());
                if (id == 0) {
                    continue;
                }
                // Entries are keyed by file name, so when a later folder holds the same file, that
                // folder is added as a message instead of creating a new entry, and that copy is
                // never read.
                SyncLogEntry entry = entries.get(f.getName());
                if (entry != null) {
                    entry.addMessage(dir);
                    continue;
                }
                JSONObject backup = readBackup(f);
                if (backup == null) {
                    continue;
                }
                // The note count is the length of the notes array, which readBackup guarantees is
                // present. A file that readBackup rejects gets no entry, but a copy of it in a
                // later folder is still tried.
                entries.put(f.getName(), new SyncLogEntry(id, backup.optInt("type"),
                        backup.optLong("created"), backup.optJSONArray("notes").length(), dir, f.getName()));
            }
        }
        List<SyncLogEntry> list = new ArrayList<SyncLogEntry>(entries.values());
        Collections.sort(list, new Comparator<SyncLogEntry>() {
            @Override
            public int compare(SyncLogEntry a, SyncLogEntry b) {
                // Comparing b with a puts larger timestamps first, so the newest backup comes
                // first.
                return Long.compare(b.getTimestampMillis(), a.getTimestampMillis());
            }
        });
        return list;
    }

    private File findBackup(int fileId) {
        for (String dir : getAllDirs()) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                // Returns the first file whose seconds match, in getAllDirs order. The type is not
                // compared, so a manual and an auto backup made in the same second cannot be told
                // apart here.
                if (parseFileId(f.getName()) == fileId) {
                    return f;
                }
            }
        }
        return null;
    }

    private static JSONObject readBackup(File file) {
        try {
            InputStream in = new FileInputStream(file);
            byte[] data;
            try {
                // The buffer is sized to the file length. The loop is needed because read may
                // return fewer bytes than asked for, and it stops early at end of file, leaving
                // the rest of the buffer as zeros.
                data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            JSONObject backup = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A file that parses as JSON but has no notes array counts as unreadable, so
            // listBackups and loadBackup skip it.
            if (backup.optJSONArray("notes") == null) {
                return null;
            }
            return backup;
        } catch (IOException | JSONException e) {
            logger.log(Level.WARNING, "BackupPaths.readBackup " + file, e);
            return null;
        }
    }

    /**
     * Loads the notes of a backup into the temp database of DatabaseManager, where
     * NoteColumns.NoteColumnsKeys.TEMP_CONTENT_URI reads them. Returns false if there is no such
     * readable backup.
     */
    public boolean loadBackup(int fileId) {
        File file = findBackup(fileId);
        JSONObject backup = file == null ? null : readBackup(file);
        if (backup == null) {
            return false;
        }
        DatabaseManager manager = DatabaseManager.getInstance(context);
        // Temp mode is switched on before the database is fetched, so that, as the method's
        // comment states, the inserts go to the temp database that TEMP_CONTENT_URI reads.
        manager.setTempMode(true);
        LockedDatabase db = manager.getDatabase();
        JSONArray notes = backup.optJSONArray("notes");
        // All inserts share one transaction. If an exception is thrown before
        // setTransactionSuccessful, endTransaction rolls every insert back.
        db.beginTransaction();
        try {
            for (int i = 0; i < notes.length(); i++) {
                db.insert("notes", null, toValues(notes.optJSONObject(i)));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    private static ContentValues toValues(JSONObject note) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = note.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = note.opt(key);
            // Whole JSON numbers are stored as long and other numbers as double. Any other
            // non-null value, such as a string, is stored by its toString.
            if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value != null) {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    /**
     * Puts the notes of a backup back into the notes database: a note that still exists (same row
     * id) gets the backup's values, a note that no longer exists is added again. Notes written
     * after the backup stay. Returns the number of notes restored, or -1 if there is no such
     * backup.
     */
    public int restoreBackup(int fileId) {
        if (!loadBackup(fileId)) {
            return -1;
        }
        ContentResolver resolver = context.getContentResolver();
        int count = 0;
        Cursor cursor = resolver.query(NoteColumns.NoteColumnsKeys.TEMP_CONTENT_URI, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            values.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            values.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            values.put(column, cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                // The backup's _id is removed from the values, so an update never changes a row id
                // and a note that was deleted is inserted with whatever new row id the insert
                // assigns.
                long id = values.getAsLong("_id");
                values.remove("_id");
                // The revision belongs to the sync state of the note in this database.
                values.remove("revision");
                Uri uri = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, id);
                // update returns the number of rows it changed. A result of 0 means no live note
                // has that id, so the note is inserted instead. Every backup note is counted,
                // whether it was updated or inserted.
                if (resolver.update(uri, values, null, null) == 0) {
                    resolver.insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);
                }
                count++;
            }
        } finally {
            cursor.close();
            // The manager is closed after the copy, even when it throws.
            DatabaseManager.getInstance(context).close();
        }
        return count;
    }
}
