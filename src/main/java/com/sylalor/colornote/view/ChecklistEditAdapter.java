/*
 * Backs the checklist edit list: each row is a view_checklist_edit_item driven by a
 * ChecklistEditItemHolder kept in the row's tag. The drag-sort setting is read once, when the
 * adapter is built, and passed to each new holder, which then shows either a drag handle or up and
 * down buttons. All rows share the three button listeners, and each bind stores the row position
 * on the buttons so a listener can find its row.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.checklist.NoteSource;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.data.NoteSettings;

public class ChecklistEditAdapter extends BaseAdapter {
    NoteSource checklist;
    /**
     * Each holder reads this as the palette index for the row's text color.
     */
    int selection;
    Context context;
    boolean dragEnabled;

    int textSize;
    View.OnClickListener upClickListener;
    View.OnClickListener downClickListener;
    View.OnClickListener deleteClickListener;

    public ChecklistEditAdapter(Context context, NoteSource checklist, int selection,
                                View.OnClickListener upClick,
                                View.OnClickListener downClick,
                                View.OnClickListener deleteClick) {
        this.context = context;
        this.checklist = checklist;
        // Read once; a later settings change takes effect only with a new adapter.
        this.dragEnabled = NoteSettings.isDragSortEnabled(context);
        this.selection = selection;
        this.upClickListener = upClick;
        this.downClickListener = downClick;
        this.deleteClickListener = deleteClick;
    }

    public int getSelection() {
        return selection;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public ChecklistItem getItem(int position) {
        return checklist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return checklist.getItemCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChecklistEditItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_checklist_edit_item, null);
            // The buttons are made non-focusable so the row itself still gets list clicks.
            convertView.findViewById(R.id.btn_up).setFocusable(false);
            convertView.findViewById(R.id.btn_down).setFocusable(false);
            convertView.findViewById(R.id.btn_del).setFocusable(false);

            holder = new ChecklistEditItemHolder(this, convertView, dragEnabled);
            convertView.setTag(holder);
        } else {
            holder = (ChecklistEditItemHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        // Rebound on every call because a recycled row's buttons still hold their old position.
        holder.bindButtons(position, upClickListener, downClickListener, deleteClickListener);
        holder.setTextSize(textSize);
        return convertView;
    }
}
