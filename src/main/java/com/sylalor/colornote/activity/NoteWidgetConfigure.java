/*
 * Lets the user choose which saved note a note widget shows, then returns the widget id as the
 * result. onCreate checks the id and shows note titles from a cursor, newest first. A tap passes
 * the row id to selectNote, which finds the widget's type from its provider class, draws the
 * widget with that note and returns RESULT_OK. The cursor stays open for the list until onDestroy
 * closes it.
 */
package com.sylalor.colornote.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.receiver.NoteWidgetUpdater;

/**
 * Picks the note a note widget shows: started by the launcher for a new widget, and by the 2x2
 * widget's select button to change it.
 */
public class NoteWidgetConfigure extends ThemeFragmentActivity {
    /**
     * Read from the launching intent in onCreate and used by selectNote.
     */
    int appWidgetId;
    Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(1);
        // Leaving without a pick cancels the widget placement.
        setResult(RESULT_CANCELED);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure, so the cancelled result stands.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Leaves out rows in active_state 32 and 256, where 256 is the state of a new note the
        // editor has not yet saved.
        cursor = getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                new String[] { "_id", "title" }, "active_state != ? AND active_state != ?",
                new String[] { "32", "256" },
                "modified_date DESC");
        ListView list = new ListView(this);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[] { "title" }, new int[] { android.R.id.text1 }, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's id is the row's _id column, which is the note id.
                selectNote(id);
            }
        });
        setContentView(list);
    }

    void selectNote(long noteId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        int widgetType = NoteWidgetUpdater.getWidgetType(info == null ? null : info.provider.getClassName());
        // Type 0 closes without changing the result, so the placement stays cancelled.
        if (widgetType == 0) {
            finish();
            return;
        }
        // The widget is drawn before the result is returned.
        NoteWidgetUpdater.updateNoteWidget(this, appWidgetId, noteId, widgetType);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the id check closed the activity before the query ran.
        if (cursor != null) {
            cursor.close();
        }
    }
}
