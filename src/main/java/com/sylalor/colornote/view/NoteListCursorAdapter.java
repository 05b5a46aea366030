/*
 * Binds rows of a database cursor to list items. newView inflates one of two layouts and tags the
 * view with a NoteListItemHolder, and bindView hands each row and the display mode to that holder.
 * The constructor is private, so the layout is fixed by ofNotes or ofSnippets and cannot change
 * afterwards.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

/**
 * Cursor adapter version of NoteItemAdapter, using the same two layouts and holders.
 */
public class NoteListCursorAdapter
        extends CursorAdapter {

    /**
     * Passed unchanged to every bindCursor call.
     */
    int displayMode;
    // 1: note item layout, 3: note snippet layout
    int layoutType;

    private NoteListCursorAdapter(Context context, Cursor cursor, int layoutType, int displayMode) {
        super(context, cursor);
        this.displayMode = displayMode;
        this.layoutType = layoutType;
    }

    public static NoteListCursorAdapter ofNotes(Context context, Cursor cursor, int displayMode) {
        return new NoteListCursorAdapter(context, cursor, 1, displayMode);
    }

    public static NoteListCursorAdapter ofSnippets(Context context, Cursor cursor, int displayMode) {
        return new NoteListCursorAdapter(context, cursor, 3, displayMode);
    }

    /**
     * The cast holds because every view the adapter recycles was made by newView, which always
     * sets this holder as the tag.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((NoteListItemHolder) view.getTag()).bindCursor(cursor, displayMode);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // layoutType also goes to the holder, so it knows which of the two layouts it wraps.
        if (layoutType == 1) {
            view = inflater.inflate(R.layout.view_note_item, parent, false);
            view.setTag(new NoteListItemHolder((CheckableRelativeLayout) view, layoutType));
            return view;
        } else if (layoutType == 3) {
            view = inflater.inflate(R.layout.view_note_snippet, parent, false);
            view.setTag(new NoteListItemHolder((CheckableRelativeLayout) view, layoutType));
            return view;
        }
        // Reached only for layoutTypes other than 1 and 3, which the factories never pass.
        return null;
    }
}
