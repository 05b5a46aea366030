/*
 * Shows a list of NoteItem objects as grid cells, with the same view_note_grid layout and
 * NoteViewHolder as the cursor adapter, and uses each note's own id as item id. The GridSizeable
 * setters store the cell height and text size, and getView applies them.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.NoteItem;

import java.util.List;

public class NoteGridAdapter extends ArrayAdapter<NoteItem> implements GridSizeable {
    int itemHeight;
    float textSize;
    boolean hideDate = false;

    public NoteGridAdapter(Context context, List<NoteItem> notes) {
        // Resource 0 goes unused because getView inflates its own layout.
        super(context, 0, notes);
    }
    @Override
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public void setColumnWidth(int width) {
        // The column width is used as the height, so cells are square.
        itemHeight = width;
    }

    @Override
    public long getItemId(int position) {
        NoteItem note = getItem(position);
        return note.getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // create new view with holder
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_note_grid, parent, false);
            convertView.setTag(new NoteViewHolder((CheckableRelativeLayout)convertView));

        }
        if (hideDate) {
            // No branch shows the date again, so once hidden it stays hidden on that view.
            convertView.findViewById(R.id.date).setVisibility(View.GONE);
        }

        NoteViewHolder holder = (NoteViewHolder) convertView.getTag();
        holder.setItemHeight(itemHeight);
        holder.setNoteTextSize(textSize);

        NoteItem note = getItem(position);
        holder.setNote(note);
        return convertView;
    }
}
