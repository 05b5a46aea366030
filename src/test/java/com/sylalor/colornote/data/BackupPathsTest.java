/*
 * Checks that restoring a backup merges its notes back into the live notes rather than replacing
 * them. Two notes are backed up, then one is edited, one deleted and a third added; the restore
 * brings back the backed-up versions, keeps the note added later and removes the temporary
 * database it used.
 */
package com.sylalor.colornote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupPathsTest {
    private static final Uri NOTES = NoteColumns.NoteColumnsKeys.CONTENT_URI;

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private static Uri insert(ContentResolver resolver, String title, String note) {
        return resolver.insert(NOTES, TestNotes.values(0, 1, title, note));
    }

    /**
     * Lists notes sorted by title as "title:note" pairs, each followed by a space, so one string
     * comparison checks both content and order.
     */
    private static String notes(ContentResolver resolver) {
        Cursor c = resolver.query(NOTES, new String[] {"title", "note"}, null, null, "title");
        StringBuilder notes = new StringBuilder();
        while (c.moveToNext()) {
            notes.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
        }
        c.close();
        return notes.toString();
    }

    @Test
    public void restoringABackupGivesTheFirstNotesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri shopping = insert(resolver, "Shopping", "milk");
        Uri work = insert(resolver, "Work", "report");
        BackupPaths.createBackup(context);

        ContentValues changed = new ContentValues();
        changed.put("note", "bread");
        resolver.update(shopping, changed, null, null);
        resolver.delete(work, null, null);
        insert(resolver, "Later", "kept");
        assertEquals("Later:kept Shopping:bread ", notes(resolver));

        BackupPaths paths = new BackupPaths(context);
        // The only backup is the first in the list, and its sync version serves as the file id for
        // restoring.
        int fileId = paths.listBackups().get(0).getSyncVersion();
        // 2 is the number of notes in the backup, Shopping and Work.
        assertEquals(2, paths.restoreBackup(fileId));
        // The backup's notes are back; a note written after it stays.
        assertEquals("Later:kept Shopping:milk Work:report ", notes(resolver));
        // The temp database that held the backup's notes is gone.
        assertFalse(context.getDatabasePath("colornote_temp.db").exists());

        // No backup has this id, so restoring reports -1.
        assertEquals(-1, paths.restoreBackup(fileId + 1));
    }
}
