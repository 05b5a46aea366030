/*
 * SQLiteOpenHelper over its own widget.db, which holds one table, widgets, keyed by the app widget
 * id. saveWidget binds or rebinds a widget to a note along with its type. The readers look up the
 * note of one widget, all widgets, or the widgets that show one note. A single instance is shared
 * per application context through getInstance.
 */
package com.sylalor.colornote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Which note each home-screen widget shows, and the widget's type (1 = 1x1, 2 = 2x2); kept in a
 * small database of its own.
 */
public class WidgetStore extends SQLiteOpenHelper {
    private static WidgetStore instance;

    private final Context context;

    private WidgetStore(Context context) {
        super(context, "widget.db", null, 1);
        this.context = context;
    }

    public static synchronized WidgetStore getInstance(Context context) {
        // Rebuilt when the given context's application context differs from the one held;
        // otherwise the instance is reused.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WidgetStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // widget_id is the primary key, so each widget has at most one row.
        db.execSQL("CREATE TABLE widgets (widget_id INTEGER PRIMARY KEY, note_id INTEGER, widget_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveWidget(int appWidgetId, long noteId, int widgetType) {
        ContentValues values = new ContentValues();
        values.put("widget_id", appWidgetId);
        values.put("note_id", noteId);
        values.put("widget_type", widgetType);
        // replace inserts, or replaces the row that has the same widget_id, so saving an existing
        // widget overwrites its note and type.
        getWritableDatabase().replace("widgets", null, values);
    }

    /** Returns 0 when no note is bound to the widget. */
    public long getNoteIdByWidget(int appWidgetId) {
        // At most one row can match, since widget_id is unique.
        Cursor c = getReadableDatabase().query("widgets", new String[] { "note_id" }, "widget_id = ?",
                new String[] { String.valueOf(appWidgetId) }, null, null, null);
        try {
            // If widget 5 is bound to note 42, this gives 42; a widget with no row gives 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Each pair holds a widget id and its widget type. */
    public IntPair[] getAllWidgets() {
        // A null selection and null args read every row.
        return readWidgets(null, null);
    }

    public IntPair[] getWidgetsByNoteId(long noteId) {
        return readWidgets("note_id = ?", new String[] { String.valueOf(noteId) });
    }

    private IntPair[] readWidgets(String selection, String[] args) {
        Cursor c = getReadableDatabase().query("widgets", new String[] { "widget_id", "widget_type" },
                selection, args, null, null, null);
        ArrayList<IntPair> widgets = new ArrayList<IntPair>();
        try {
            while (c.moveToNext()) {
                IntPair widget = new IntPair();
                widget.first = c.getInt(0);
                widget.second = c.getInt(1);
                widgets.add(widget);
            }
        } finally {
            c.close();
        }
        // An empty result yields an empty array, never null.
        return widgets.toArray(new IntPair[widgets.size()]);
    }
}
