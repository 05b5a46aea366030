/*
 * Feeds note grid cells from a cursor. newView inflates view_note_grid and attaches a
 * NoteViewHolder as its tag, and bindView applies the stored cell height and text size before the
 * holder loads the current row.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class NoteCursorAdapter extends CursorAdapter implements GridSizeable {

    int itemHeight;
    float textSize;

    public NoteCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public void setColumnWidth(int width) {
        // The column width becomes the cell height, which makes cells square.
        this.itemHeight = width;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is always present because newView sets it on every view it creates.
        NoteViewHolder holder = (NoteViewHolder) view.getTag();
        holder.setItemHeight(itemHeight);
        holder.setNoteTextSize(textSize);

        holder.bindCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_note_grid, parent, false);
        view.setTag(new NoteViewHolder((CheckableRelativeLayout)view));
        return view;
    }
}
