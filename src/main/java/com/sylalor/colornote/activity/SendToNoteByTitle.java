/*
 * Resolves a note URI from the incoming intent by querying it: a returned row with an _id opens
 * that note, otherwise a title taken from the URI may start a new note through the add menu
 * dialog. The dialog handler starts the new-note intent in the chosen folder, using the title held
 * in pendingTitle. Missing data or a bad cursor is reported and shown as an error toast, and every
 * path finishes the activity except while the dialog is open.
 */
package com.sylalor.colornote.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class SendToNoteByTitle extends ThemeTransparentActivity {
    /**
     * Set in onCreate before showTitleDialog, because the menu handler reads it later, when a
     * folder is picked.
     */
    String pendingTitle;

    private void startNewNote(int folderId, String title) {
        Intent intent = NoteIntents.createNoteWithSubjectIntent(this, NoteColumns.NoteColumnsKeys.CONTENT_URI, 0,
                folderId, 0, title);
        startActivity(intent);
    }

    /**
     * Cancelling the add dialog closes the activity, so it is not left open once the dialog is
     * gone.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }

    };

    private void showTitleDialog() {
        final boolean trash = false;
        Dialog dialog = MenuFactory.createAddMenu(this, trash, new MenuActionHandler() {

            @Override
            public boolean onMenuAction(int folderId, String tag, MenuOrigin origin) {
                startNewNote(folderId, pendingTitle);
                finish();
                return true;
            }

        }, null).createDialog(this);

        dialog.setOnCancelListener(cancelListener);

        dialog.show();
    }

    private void openNote(Uri uri) {
        Intent intent = NoteIntents.viewIntent(this, uri, "NOTE");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(2);

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            ReportBuilder builder = Reporter.newReport();
            builder.error("Invalid Intent");
            builder.setContent("SendToNoteByTitle No Data");
            builder.setParam(intent.getAction());
            builder.send();
            Toaster.createToastFromResource(this, R.string.error_illegal_data, 1).show();
            finish();
            return;
        }
        // Paths starting with /tempnotes append the found id to TEMP_CONTENT_URI instead of
        // CONTENT_URI and never get the create-new-note fallback.
        boolean isTempNote = data.getPath().startsWith("/tempnotes");
        Cursor cursor = getContentResolver().query(data, null, null, null, null);
        long id = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            // A row without an _id column is treated as bad data: its column names are reported
            // and an error toast is shown.
            if (idIndex == -1) {
                cursor.close();
                String[] columnNames = cursor.getColumnNames();
                String columnNamesStr = columnNames == null ? "null" : TextUtils.join(",", columnNames);
                ReportBuilder builder = Reporter.newReport();
                builder.error("SendToNoteByTitle Cursor Error");
                builder.setParam(columnNamesStr);
                builder.send();
                Toaster.createToastFromResource(this, R.string.error_illegal_data, 1).show();
                finish();
                return;
            }
            id = cursor.getLong(idIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        // The id stays 0 when the cursor is null or empty, and also when the row's _id is 0.
        if (id != 0) {
            // view intent
            Uri uri = isTempNote ? ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.TEMP_CONTENT_URI, id)
                    : ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, id);
            openNote(uri);
            finish();
        } else if (!isTempNote && data.getPathSegments().size() >= 3) {
            // no matching note: the third path segment is the title for a new one
            String title = data.getPathSegments().get(2);
            // Kept in a field because the dialog callback runs later; for a path such as
            // /a/b/Groceries the segments are a, b and Groceries, so Groceries is used.
            pendingTitle = title;
            showTitleDialog();
        } else {
            // Reached for a temporary note with no row, or for a path with fewer than three
            // segments.
            Toaster.createToastFromResource(this, R.string.error_note_notexist, 1).show();
            finish();
        }
    }
}
