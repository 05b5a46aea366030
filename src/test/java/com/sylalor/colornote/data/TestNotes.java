package com.sylalor.colornote.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** A note row as the tests insert it through the provider; a null title or text is left out. */
public final class TestNotes {
    private TestNotes() {
    }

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
}
