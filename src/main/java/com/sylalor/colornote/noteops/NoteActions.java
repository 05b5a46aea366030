/*
 * Carries out note actions on lists of note URIs or note ids. The methods taking URI lists call
 * NoteQuery directly on the calling thread, and some of them report failures with a toast or an
 * alert. The methods taking a folder URI and an id list wrap a NoteQuery call in a
 * NoteOperationTask.Operation and run it on AsyncTask's thread pool, so the Callback hears onStart
 * and then one onResult, and several such tasks can run at once. getCheckedNoteUris turns list
 * selections into URIs, and toNoteIds turns URIs into ids.
 */
package com.sylalor.colornote.noteops;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.activity.ReminderSettings;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.error.ErrorClassifier;
import com.sylalor.colornote.error.NoteException;
import com.sylalor.colornote.noteops.NoteOperationTask.Callback;
import com.sylalor.colornote.noteops.NoteOperationTask.ErrorCode;
import com.sylalor.colornote.noteops.NoteOperationTask.Operation;
import com.sylalor.colornote.noteops.NoteOperationTask.OperationTask;
import com.sylalor.colornote.notetype.NoteType;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;
import com.sylalor.colornote.share.ShareIntents;
import com.sylalor.colornote.util.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class NoteActions {

    // expects at most one note
    private static final void clearEntriesCheck(List<Uri> uris) {
        DebugLog.assertTrue(uris.size() <= 1);
    }

    /**
     * Archives each URI in turn and keeps going after a SQLException; error holds the message
     * resource of the last failure, so with two failures only the second one's message is shown.
     * An empty list shows the archived toast.
     */
    public static void archiveNotes(Context context, List<Uri> uris) {
        int error = 0;
        for (Uri uri : uris) {
            try {
                NoteQuery.archiveNote(context, uri);
            } catch (SQLException e) {
                // ErrorClassifier picks a message for the exception, with
                // error_could_not_save_note as the fallback.
                error = ErrorClassifier.toMessageResource(e,
                        R.string.error_could_not_save_note);
            }
        }

        if (error != 0) {
            DialogFactory.showAlert(context, R.string.error, error);
        } else {
            Toaster.createToastFromResource(context, R.string.msg_archived,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Locks the note, then reads it again so AlarmScheduler sees the locked state; when
     * updateAlarm returns true, the activity is told with change code 1018. A NoteException for
     * one note is remembered and the loop continues, ending in a single error toast.
     */
    public static void lockNotes(Context context, NoteActivity noteActivity,
            List<Uri> uris) {
        clearEntriesCheck(uris);

        boolean showError = false;
        for (Uri uri : uris) {
            try {
                NoteQuery.setLocked(context, uri, true);
                NoteItem note = NoteQuery.getNote(context, uri);
                if (AlarmScheduler.updateAlarm(note)) {
                    noteActivity.notifyChange(1018);
                }
            } catch (NoteException e) {
                showError = true;
            }
        }

        if (showError)
            Toaster.createToastFromResource(context, R.string.error, Toast.LENGTH_LONG).show();

    }

    /**
     * Same pattern as lockNotes without the alarm step: every URI is tried, and at most one error
     * toast is shown.
     */
    public static void unlockNotes(Context context, List<Uri> uris) {
        boolean showError = false;
        for (Uri uri : uris) {
            try {
                NoteQuery.setLocked(context, uri, false);
            } catch (NoteException e) {
                showError = true;
            }
        }

        if (showError)
            Toaster.createToastFromResource(context, R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Exceptions from purgeNote are not caught here, so a failure stops the loop with the earlier
     * notes already purged.
     */
    public static void purgeNotes(Context context, List<Uri> uris) {
        clearEntriesCheck(uris);

        for (Uri uri : uris) {
            NoteQuery.purgeNote(context, uri);
        }

    }

    /**
     * Reads the note's current flags and passes them with 16 and 16 to updateFlags. It then reads
     * the note again so the alarm update works on the stored result, and a true return from
     * updateAlarm notifies the activity with change code 1018.
     */
    public static void setNoteFlags(Context context, NoteActivity noteActivity,
            List<Uri> uris) {
        clearEntriesCheck(uris);
        for (Uri uri : uris) {
            NoteItem note = NoteQuery.getNote(context, uri);

            NoteQuery.updateFlags(context, uri, note.getFlags(), 16, 16);
            note = NoteQuery.getNote(context, uri);

            if (AlarmScheduler.updateAlarm(note)) {
                noteActivity.notifyChange(1018);
            }
        }

    }

    /**
     * Same updateFlags call with 0 in place of the first 16, with the current flags read straight
     * from NoteQuery instead of through a NoteItem; no alarm update or error handling follows.
     */
    public static void setNotesPinned(Context context, List<Uri> uris) {
        for (Uri uri : uris) {
            NoteQuery.updateFlags(context, uri, NoteQuery.getFlags(context, uri),
                    0, 16);
        }

    }

    public static void removeNotes(Context context, List<Uri> uris) {
        for (Uri uri : uris) {
            // Looks up each note's own folder id, so notes from different folders in one list are
            // each removed with their own folder.
            int noteFolderId = NoteQuery.getFolderId(context, uri);
            NoteQuery.removeNote(context, uri, noteFolderId);
        }
    }

    public static void setNotesColor(final Context context, final Uri folderUri,
            final List<Long> ids, final int color,
            final Callback callback) {
        // Each operation below runs inside OperationTask.doInBackground on a pool thread, and its
        // Callback gets the outcome on the UI thread.
        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri,
                    List<Long> id) {
                ErrorCode result = ErrorCode.NONE;
                // A failed note does not stop the loop: the notes after it are still recoloured,
                // and result keeps only the last classified error.
                for (long noteId : id) {
                    Uri uri = ContentUris.withAppendedId(folderUri, noteId);
                    try {
                        // setColor is given the note's folder id, read fresh for each note.
                        int folder = NoteQuery.getFolderId(context, uri);
                        NoteQuery.setColor(context, uri, color, folder);
                    } catch (SQLiteException e) {
                        result = NoteOperationTask.classifyError(e);
                    }
                }
                return result;
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void checkNotesExist(final Context context, final Uri folderUri,
            final List<Long> ids, final Callback callback) {
        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                ErrorCode result = ErrorCode.NONE;
                for (long noteId : id) {
                    Uri uri = ContentUris.withAppendedId(folderUri, noteId);
                    try {
                        // A missing note sets UNKNOWN, and a SQLiteException on a later note can
                        // replace that with its own code, so the result reports the last problem
                        // seen. An empty id list gives NONE.
                        if (!NoteQuery.noteExists(context, uri)) {
                            result = ErrorCode.UNKNOWN;
                        }
                    } catch (SQLiteException e) {
                        result = NoteOperationTask.classifyError(e);
                    }
                }
                return result;
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void restoreNotes(final Context context, final Uri folderUri,
            final List<Long> ids, final Callback callback) {

        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    // Unlike the colour and existence operations, the whole id list goes to
                    // NoteQuery in one call, so one SQLiteException becomes a single ErrorCode for
                    // the batch.
                    NoteQuery.restoreNotes(context, folderUri, id);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void refreshNotes(final Context context, final Uri folderUri,
            final List<Long> ids, final Callback callback) {

        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    NoteQuery.refreshNotes(context, folderUri, id);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void deleteNotesInBackground(final Context context,
            final Uri folderUri, final List<Long> ids, final Callback callback) {
        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    NoteQuery.deleteNotes(context, folderUri, id);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static void moveNotesToFolder(final Context context,
            final Uri folderUri, final List<Long> ids, final String folder,
            final boolean checkPassword, final Callback callback) {
        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    NoteQuery.moveNotes(context, folderUri, id, folder);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        // Only this method and runArchiveTask pass checkPassword through; when it is true and
        // NoteQuery reports that a password check is needed, the move is not run and the callback
        // gets NEED_PASSWORD_CHECK.
        OperationTask omt = new OperationTask(context, folderUri, ids,
                checkPassword, operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static void runUnarchiveTask(final Context context,
            final Uri folderUri, final List<Long> ids, final Callback callback) {
        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    NoteQuery.unarchiveNotes(context, folderUri, id);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids, false,
                operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears each reminder and gathers any NoteException failures into one long error toast after
     * the loop.
     */
    public static void clearReminders(Context context, List<Uri> uris) {
        clearEntriesCheck(uris);

        boolean showError = false;
        for (Uri uri : uris) {
            try {
                NoteQuery.clearReminder(context, uri);
            } catch (NoteException e) {
                showError = true;
            }
        }

        if (showError)
            Toaster.createToastFromResource(context, R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds URIs for every checked row of the list by mapping each checked position through the
     * adapter. A NoteItem supplies its own URI, a Cursor row supplies its _id appended to
     * folderUri, and any other item is reported once and skipped. With nothing checked, the result
     * is empty.
     */
    public static ArrayList<Uri> getCheckedNoteUris(AbsListView list, Uri folderUri) {
        ArrayList<Uri> checked = new ArrayList<Uri>();
        SparseBooleanArray checkedPositions = list.getCheckedItemPositions();
        for (int i = 0; i < checkedPositions.size(); i++) {
            boolean isChecked = checkedPositions.valueAt(i);
            // The array can also hold positions mapped to false, and those are skipped.
            if (!isChecked) {
                continue;
            }

            Object item = list.getAdapter().getItem(
                    checkedPositions.keyAt(i));
            
            if (item instanceof NoteItem) {
                checked.add(((NoteItem) item).getUri());
            } else if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                // For example, an _id of 42 gives folderUri with /42 appended.
                long id = c.getLong(c
                        .getColumnIndex("_id"));
                checked.add(ContentUris.withAppendedId(folderUri,
                        id));
            } else {
                ReportBuilder b = Reporter.newReport();
                b.once();
                b.critical("INVALID CHEKCED ITEM");
                b.setParam(item == null ? "item = null" : "item = " + item.getClass().getName());
                b.send();
            }

        }
        return checked;
    }

    /**
     * Uses only the first URI. It passes the note's title and its content, converted to plain text
     * and to HTML by the NoteType for the note's type, to ShareIntents.share. A NoteException
     * while reading the content ends in an error toast instead.
     */
    public static void chooseNoteColor(Activity activity, List<Uri> uris) {
        NoteItem note = NoteQuery.getNote(activity, uris.get(0));
        NoteType s = NoteType.forType(note.getType());
        try {
            ShareIntents.share(activity, note.getTitle(), s.toPlainText(note.getContent(activity)),
                    s.toHtml(note.getContent(activity)));
        } catch (NoteException e) {
            Toaster.createToastFromResource(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens ReminderSettings for the first URI only, passing the note's id, its folder and each
     * reminder field as extras under the keys below.
     */
    public static void showReminderSettings(Activity activity, List<Uri> uris) {
        NoteItem note = NoteQuery.getNote(activity, uris.get(0));

        Intent i = new Intent(activity, ReminderSettings.class);

        i.putExtra("_id", note.getId());
        i.putExtra("folder_id", note.getFolderId());
        i.putExtra("reminder_type", note.getReminderType());
        i.putExtra("reminder_repeat", note.getReminderRepeat());
        i.putExtra("reminder_base", note.getReminderBase());
        i.putExtra("reminder_date", note.getReminderDate());
        i.putExtra("reminder_repeat_ends", note.getReminderRepeatEnds());

        activity.startActivity(i);
    }

    /**
     * Takes the last path segment of each URI as a long, so a URI ending in /42 gives 42; the
     * order is kept, and duplicates are kept too.
     */
    public static List<Long> toNoteIds(List<Uri> uris) {
        List<Long> ids = new ArrayList<Long>();
        for (Uri uri : uris) {
            ids.add(ContentUris.parseId(uri));
        }

        return ids;
    }

    /**
     * Archives the notes as a background task; with checkPassword true and NoteQuery requiring a
     * check, no note is archived and the callback gets NEED_PASSWORD_CHECK.
     */
    public static void runArchiveTask(final Context context,
            final Uri folderUri, final List<Long> ids,
            final boolean checkPassword, final Callback callback) {

        final Operation operation = new Operation() {
            @Override
            public ErrorCode execute(Context context, Uri folderUri, List<Long> id) {
                try {
                    NoteQuery.archiveNotes(context, folderUri, id);
                    return ErrorCode.NONE;
                } catch (SQLiteException e) {
                    // Unlike the other operations, this one prints the stack trace before reducing
                    // the exception to an ErrorCode.
                    e.printStackTrace();
                    return NoteOperationTask.classifyError(e);
                }
            }
        };

        OperationTask omt = new OperationTask(context, folderUri, ids,
                checkPassword, operation, callback);
        omt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
