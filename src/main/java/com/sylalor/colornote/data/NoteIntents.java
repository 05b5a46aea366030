/*
 * Builds the Intents that open the note editor, the sync screens and the main list. Editor intents
 * carry an action (insert, view or edit) and a note Uri. They are bound explicitly to NoteEditor
 * only when FeatureCheck.useImplicitIntents() returns false, and are otherwise left for the system
 * to resolve. The create* helpers all funnel into buildInsertIntent, which adds folder and type
 * extras plus optional color, subject, text and reminder extras. Sync and backup intents target
 * SyncActivity with a distinct action string each, and add FLAG_ACTIVITY_NEW_TASK so they can be
 * started from a non-Activity Context.
 */
package com.sylalor.colornote.data;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.compat.FeatureCheck;

public class NoteIntents {
    /**
     * Gives a bare insert intent with no extras at all, unlike the create* helpers below.
     */
    public static Intent newNoteIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_INSERT, uri);
        if (!FeatureCheck.useImplicitIntents()) {   
            intent.setClass(context, NoteEditor.class);
        }
        return intent;
    }

    /**
     * Passing -1 as the reminder date means buildInsertIntent adds no reminder extras.
     */
    public static Intent createNoteIntent(Context context, Uri uri, int folder, int type, int color,
            String subject, String text) {
        return buildInsertIntent(context, uri, folder, type, color, subject, text, -1);
    }

    public static Intent createNoteWithSubjectIntent(Context context, Uri uri, int folder, int type,
            int color, String subject) {
        return buildInsertIntent(context, uri, folder, type, color, subject, null, -1);
    }

    /**
     * The folder is fixed at 16 and subject and text are left out, so only folder, type, an
     * optional color and the two reminder extras are set.
     */
    public static Intent createReminderIntent(Context context, Uri uri, int type, int color,
            long reminderDate) {
        return buildInsertIntent(context, uri, 16, type, color, null, null,
                reminderDate);
    }

    public static Intent createNoteWithFolderIntent(Context context, Uri uri, int folder,
            int type, int color) {
        return buildInsertIntent(context, uri, folder, type, color, null, null, -1);
    }

    /**
     * A color of 0 and null strings count as absent and produce no extra, and a reminderDate of -1
     * skips both reminder extras. For example, color 0, subject "A" and reminderDate -1 yield only
     * FOLDER, TYPE and EXTRA_SUBJECT.
     */
    private static Intent buildInsertIntent(Context context, Uri uri, int folder, int type, int color,
            String subject, String text, long reminderDate) {
        Intent intent = new Intent(Intent.ACTION_INSERT, uri);
        if (!FeatureCheck.useImplicitIntents()) {
            intent.setClass(context, NoteEditor.class);
        }
        intent.putExtra("sylalor.intent.extra.FOLDER", folder);
        intent.putExtra("sylalor.intent.extra.TYPE", type);
        if (color != 0) {
            intent.putExtra("sylalor.intent.extra.COLOR", color);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (reminderDate != -1) {
            // When a reminder date is given, the reminder is always all-day.
            intent.putExtra("sylalor.intent.extra.REMINDER_TYPE", AlarmScheduler.TYPE_ALL_DAY);
            intent.putExtra("sylalor.intent.extra.REMINDER_DATE", reminderDate);
        }
        return intent;
    }

    public static Intent syncLoginIntent(Context context, boolean authRequired) {
        Intent i = new Intent(context, SyncActivity.class);
        i.setAction("note.sylalor.intent.action.SYNC_LOGIN");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (authRequired) {
            i.putExtra("EXTRA_SHOW_SIGN_IN_REQUIRED", true);
        }
        return i;
    }

    /**
     * proceed is collapsed to a boolean extra: 0 gives false, and any other value, such as 2,
     * gives true.
     */
    public static Intent syncReloginIntent(Context context, String from, int proceed) {
        Intent i = new Intent(context, SyncActivity.class);
        i.setAction("note.sylalor.intent.action.SYNC_RELOGIN");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("FROM", from);
        i.putExtra("EXTRA_PROCEED", proceed != 0);
        return i;
    }

    public static Intent syncStatusIntent(Context context) {
        Intent i = new Intent(context, SyncActivity.class);
        i.setAction("note.sylalor.intent.action.SYNC_STATUS");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static Intent createBackupIntent(Context context) {
        Intent i = new Intent(context, SyncActivity.class);
        i.setAction("note.sylalor.intent.action.BACKUP_TAB");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Builds on viewNoteIntent, so the Uri is baseUri with id appended and EXTRA_VIEW_FROM is
     * "SEARCH"; the keyword is carried in EXTRA_VIEW_KEYWORD.
     */
    public static Intent searchNoteIntent(Context context, Uri baseUri, long id, String keyword) {
        Intent intent = viewNoteIntent(context, baseUri, id, "SEARCH");
        intent.putExtra("EXTRA_VIEW_KEYWORD", keyword);
        return intent;
    }

    public static Intent viewSearchIntent(Context context, Uri uri, String keyword) {
        Intent intent = viewIntent(context, uri, "SEARCH");
        intent.putExtra("EXTRA_VIEW_KEYWORD", keyword);
        return intent;
    }

    public static Intent viewNoteIntent(Context context, Uri baseUri, long id, String from) {
        // withAppendedId adds the id as the last path segment; for example, id 42 turns .../notes
        // into .../notes/42.
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        return viewIntent(context, uri, from);
    }

    public static Intent viewIntent(Context context, Uri uri, String from) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!FeatureCheck.useImplicitIntents()) {
            intent.setClass(context, NoteEditor.class);
        }
        // Records the caller's label, such as "SEARCH", as an extra on every view intent built
        // here.
        intent.putExtra("EXTRA_VIEW_FROM", from);
        return intent;
    }

    public static Intent editNoteIntent(Context context, Uri baseUri, long id) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        if (!FeatureCheck.useImplicitIntents()) {
            intent.setClass(context, NoteEditor.class);
        }
        return intent;
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP brings an existing Main forward and finishes the
     * activities above it, instead of stacking a new instance. A null action or uri leaves that
     * part of the intent unset.
     */
    public static Intent mainIntent(Context context, String action, Uri uri) {
        Intent i = new Intent(context, Main.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            i.setAction(action);
        }
        if (uri != null) {
            i.setData(uri);
        }
        return i;
    }
}
