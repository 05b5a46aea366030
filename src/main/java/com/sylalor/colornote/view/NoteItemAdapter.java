/*
 * Adapts a list of NoteItem objects into list rows, using either the note layout or the snippet
 * layout chosen by the ofNotes or ofSnippets factory. Each row keeps a NoteListItemHolder in its
 * tag. getView hands that holder the calendar, when one is set, and then binds the note with the
 * current display mode. updateItems refills the list the adapter was built with and notifies
 * observers.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.NoteItem;

import java.util.Calendar;
import java.util.List;

public class NoteItemAdapter extends ArrayAdapter<NoteItem> {

    /**
     * This is the same list object passed to the superclass, so updateItems edits the adapter's
     * data in place and the caller's list changes too.
     */
    List items;
    int displayMode;
    // 1: note item layout, 3: note snippet layout
    int layoutType;
    Calendar calendar;

    private NoteItemAdapter(Context context, List objects, int layoutType, int displayMode) {
        super(context, 0, objects);
        this.items = objects;
        this.displayMode = displayMode;
        this.layoutType = layoutType;
    }

    public static NoteItemAdapter ofNotes(Context context, List objects, int displayMode) {
        return new NoteItemAdapter(context, objects, 1, displayMode);
    }

    public static NoteItemAdapter ofSnippets(Context context, List objects, int displayMode) {
        return new NoteItemAdapter(context, objects, 3, displayMode);
    }

    /**
     * The list is cleared and refilled rather than replaced, keeping the superclass and the items
     * field pointing at one list.
     */
    public void updateItems(List objects, int displayMode, boolean autosort, Calendar calendar) {
        this.items.clear();
        this.items.addAll(objects);

        this.displayMode = displayMode;

        // A null calendar stops getView from passing any date to holders.
        this.calendar = calendar;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the note's own id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (layoutType == 1) {
                // Inflating against parent without attaching gives the row layout params from the
                // list.
                view = inflater.inflate(R.layout.view_note_item, parent, false);
            } else if (layoutType == 3) {
                view = inflater.inflate(R.layout.view_note_snippet, parent, false);
            } else {
                view = null;
            }
            // The cast requires each layout's root to be a CheckableRelativeLayout.
            view.setTag(new NoteListItemHolder((CheckableRelativeLayout) view, layoutType));
        } else {
            view = convertView;
        }

        NoteListItemHolder holder = (NoteListItemHolder) view.getTag();
        if (calendar != null) {
            holder.setDate(calendar);
        }
        holder.bindNote(getItem(position), displayMode);
        return view;
    }
}
