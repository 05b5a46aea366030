/*
 * Exercises the note content provider through a ContentResolver: inserting, filtering by colour,
 * the title, counts and search-suggestion paths under the provider's authority, updates and
 * deletes, and the dirty marks these leave for sync. dirty is read with raw SQL through the
 * provider's database manager rather than through a provider query. A second test writes a
 * version-1 database file by hand and then opens it through that manager, which upgrades it to
 * version 6 and carries both notes over with their values converted.
 */
package com.sylalor.colornote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {
    private static final Uri NOTES = NoteColumns.NoteColumnsKeys.CONTENT_URI;
    /**
     * Authority root for the paths other than the notes URI, such as counts and
     * search_suggest_query.
     */
    private static final Uri BASE = Uri.parse("content://note.sylalor.provider.colornote");

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The helper is static; drop the one of a previous test's application.
        NoteProvider.closeDatabase();
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private Uri insert(String title, String note, int color) {
        return resolver.insert(NOTES, TestNotes.values(0, color, title, note));
    }

    /**
     * Raw SQL on the notes table, with the row id taken from the URI's last segment.
     */
    private int dirty(Uri uri) {
        Cursor c = NoteProvider.getDatabaseManager(context).readableSession()
                .rawQuery("SELECT dirty FROM notes WHERE _id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))});
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Closes the cursor after counting so no test leaves it open.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void notesAreStoredQueriedChangedAndRemoved() {
        Uri shopping = insert("Shopping", "milk", 2);
        Uri bob = insert("Bob's list", "eggs", 2);
        insert("Work", "report", 5);
        ContentValues blank = new ContentValues();
        blank.put("type", 0);
        blank.put("note_type", 0);
        blank.put("color_index", 1);
        blank.put("active_state", 256);
        // No title or note and active_state 256: the blank row whose dirty mark stays 0.
        Uri placeholder = resolver.insert(NOTES, blank);

        // new notes are dirty for sync, except a blank placeholder
        assertEquals(3, dirty(shopping));
        assertEquals(0, dirty(placeholder));

        // Shopping and Bob's list have colour 2; Work has 5 and the placeholder 1.
        assertEquals(2, count(resolver.query(NOTES, null, "color_index = ?", new String[] {"2"}, null)));

        // The title lookup takes the whole title, apostrophe included, as the last path segment
        // and must match exactly one row.
        Cursor byTitle = resolver.query(Uri.withAppendedPath(NOTES, "title/Bob's list"), null, null, null, null);
        assertTrue(byTitle.moveToFirst());
        assertEquals("eggs", byTitle.getString(byTitle.getColumnIndexOrThrow("note")));
        assertEquals(1, byTitle.getCount());
        byTitle.close();

        Map<Integer, Integer> counts = new HashMap<>();
        Cursor c = resolver.query(Uri.withAppendedPath(BASE, "counts"), null, null, null, null);
        while (c.moveToNext()) {
            counts.put(c.getInt(c.getColumnIndexOrThrow("color_index")), c.getInt(c.getColumnIndexOrThrow("notes_count")));
        }
        c.close();
        // counts gives one row per color_index with its notes_count: two notes of colour 2 and one
        // of colour 5.
        assertEquals(Integer.valueOf(2), counts.get(2));
        assertEquals(Integer.valueOf(1), counts.get(5));

        // Upper-case MILK still finds the note text milk, and only Shopping matches.
        Cursor s = resolver.query(Uri.withAppendedPath(BASE, "search_suggest_query/MILK"), null, null, null, null);
        assertTrue(s.moveToFirst());
        assertEquals(1, s.getCount());
        assertEquals("Shopping", s.getString(s.getColumnIndexOrThrow("suggest_text_1")));
        assertEquals(shopping.toString(), s.getString(s.getColumnIndexOrThrow("suggest_intent_data")));
        s.close();

        // a synced note: a colour change is a minor change (2), a text change a major one (1)
        NoteProvider.getDatabaseManager(context).writableSession().execSql("UPDATE notes SET dirty = 0");
        ContentValues reminder = new ContentValues();
        reminder.put("reminder_last", 123L);
        // A reminder_last change updates one row yet leaves dirty at 0.
        assertEquals(1, resolver.update(shopping, reminder, null, null));
        assertEquals(0, dirty(shopping));
        ContentValues color = new ContentValues();
        color.put("color_index", 3);
        resolver.update(shopping, color, null, null);
        assertEquals(2, dirty(shopping));
        ContentValues text = new ContentValues();
        text.put("note", "milk, bread");
        resolver.update(shopping, text, null, null);
        // 3 is the colour mark 2 together with the text mark 1, the same value a new note starts
        // with.
        assertEquals(3, dirty(shopping));
        Cursor changed = resolver.query(shopping, null, null, null, null);
        changed.moveToFirst();
        assertEquals("milk, bread", changed.getString(changed.getColumnIndexOrThrow("note")));
        assertEquals(3, changed.getInt(changed.getColumnIndexOrThrow("color_index")));
        changed.close();

        assertEquals(1, resolver.delete(bob, null, null));
        // Three rows remain, the placeholder among them, so the plain notes query does not leave
        // out rows with active_state 256.
        assertEquals(3, count(resolver.query(NOTES, null, null, null, null)));
    }

    @Test
    public void versionOneDatabaseIsUpgradedWithItsNotes() {
        // Removes any file left from before so the hand-written version-1 schema is the one that
        // gets upgraded.
        context.deleteDatabase("colornote.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("colornote.db"), null);
        old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
                + " title TEXT NOT NULL, note TEXT NOT NULL, note_type INTEGER NOT NULL, tags TEXT DEFAULT '',"
                + " created_date INTEGER NOT NULL, modified_date INTEGER NOT NULL, reminder_date INTEGER DEFAULT 0,"
                + " color_index INTEGER NOT NULL, encrypted INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO notes (type, title, note, note_type, created_date, modified_date, reminder_date, color_index)"
                + " VALUES (0, 'plain', 'text', 0, 10, 20, 5000, 0)");
        old.execSQL("INSERT INTO notes (type, title, note, note_type, created_date, modified_date, reminder_date, color_index)"
                + " VALUES (1, 'list', '[ ] a', 0, 30, 40, 0, 5)");
        // Version 1 marks the file as old, so the helper runs its upgrade steps when it first
        // opens it.
        old.setVersion(1);
        old.close();

        // The first session opens the database, which runs the upgrade before this query.
        Cursor c = NoteProvider.getDatabaseManager(context).readableSession().rawQuery(
                "SELECT title, type, color_index, reminder_type, reminder_base, status, dirty, uuid, minor_modified_date,"
                        + " reminder_repeat_ends FROM notes ORDER BY _id", null);
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("plain", c.getString(0));
            assertEquals(1, c.getInt(2));        // colours moved from 0-5 to 1-6
            assertEquals(32, c.getInt(3));       // a dated reminder becomes a time alarm
            // reminder_base keeps the old reminder_date of 5000.
            assertEquals(5000, c.getLong(4));
            assertEquals(1, c.getInt(6));        // everything goes up with the next sync
            assertNotNull(c.getString(7));       // every note got a uuid
            // minor_modified_date starts from the old modified_date of 20.
            assertEquals(20, c.getLong(8));
            c.moveToNext();
            assertEquals(16, c.getInt(1));       // the old checklist type 1 is 16 now
            assertEquals(6, c.getInt(2));
            assertNotNull(c.getString(7));
        } finally {
            c.close();
        }
        assertEquals(6, NoteProvider.getDatabaseManager(context).readableSession().getDatabase().getVersion());
        // Both upgraded notes are also visible through the provider URI.
        assertEquals(2, count(resolver.query(NOTES, null, null, null, null)));
    }
}
