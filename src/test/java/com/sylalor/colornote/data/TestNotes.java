/*
 * Gives the tests one way to build and insert note rows through the content provider and to read a
 * single column back. awaitBackgroundWork drains the main looper until no AsyncTask pool work, no
 * thread named BackgroundTask and no pending main-thread message is left. closeDatabase calls it
 * before closing the provider's database, which is why the tests call closeDatabase in tearDown.
 */
package com.sylalor.colornote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * A note row as the tests insert it through the provider; a null title or text is left out. The
 * wait for the work that the screens leave running, and the database's closing after a test.
 */
public final class TestNotes {
    private TestNotes() {
    }

    /**
     * note_type is always 0; a null title or note is left out, so the insert carries no such
     * column at all.
     */
    public static ContentValues values(int type, int color, String title, String note) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("note_type", 0);
        v.put("color_index", color);
        if (title != null) v.put("title", title);
        if (note != null) v.put("note", note);
        return v;
    }

    public static Uri insert(Context context, ContentValues values) {
        return context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);
    }

    public static Uri insert(Context context, int type, int color, String title, String note) {
        return insert(context, values(type, color, title, note));
    }

    /** One column of the note as the provider gives it; null when there is no such note. */
    public static String column(Context context, Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Runs the main looper until the list loads and background tasks are over and their results
     * are handed on.
     */
    public static void awaitBackgroundWork() {
        // Cast to ThreadPoolExecutor to read the pool's active count and queue.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds and returns without error even if work is still running.
        long end = System.currentTimeMillis() + 20000;
        // do-while: the looper is idled at least once even when nothing seems to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time to post their results before the checks below.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while ((loads.getActiveCount() > 0 || !loads.getQueue().isEmpty() || backgroundTaskRuns()
                || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
    }

    /**
     * Closes the database once the test's background work is over: a result handed on later would
     * reach the next test with this test's closed database, and a task still running would open it
     * again with this test's files.
     */
    public static void closeDatabase() {
        awaitBackgroundWork();
        NoteProvider.closeDatabase();
    }

    private static boolean backgroundTaskRuns() {
        // Looks through every live thread for one named BackgroundTask.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("BackgroundTask")) {
                return true;
            }
        }
        return false;
    }
}
