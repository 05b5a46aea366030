/*
 * Shows the checklist items of a NoteSource read-only, one view_checklist_item row per item. Each
 * row is wrapped by a NoteItemView that is kept in the row's tag and reused when the row is
 * recycled. Every row gets the current search text to highlight, and only the row at selectedIndex
 * gets an extra highlight with the stored color and style. The setters only store values, and rows
 * pick them up on their next getView.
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

/**
 * checklist single item adapter.
 * <p/>
 * it uses R.layout.view_checklist_item
 */
public class ChecklistAdapter extends BaseAdapter {
    NoteSource items;
    int lineHeight;
    int fontSize;
    String searchText;
    /**
     * Set by selectItem; after clearSelection it is -1, which matches no position.
     */
    int selectedIndex;
    int highlightColor;
    int highlightStyle;
    Context context;
    boolean checkboxEnabled;

    public ChecklistAdapter(Context context, NoteSource items, int lineHeight, boolean checkboxEnabled) {
        this.context = context;
        this.items = items;
        this.lineHeight = lineHeight;
        this.checkboxEnabled = checkboxEnabled;
    }

    public void clearSelection() {
        this.selectedIndex = -1;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public Context getContext() {
        return context;
    }

    public boolean isCheckboxEnabled() {
        return checkboxEnabled;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public ChecklistItem getItem(int position) {
        return items.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }


    @Override
    public int getCount() {
        return items.getItemCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteItemView view;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_checklist_item, null);
            // A focusable child would take focus from the row and block list item clicks, so the
            // image is made non-focusable.
            convertView.findViewById(R.id.image).setFocusable(false);
            view = new NoteItemView(this, convertView);
            view.setHighlightText(searchText);
            convertView.setTag(view);
        } else {
            view = (NoteItemView) convertView.getTag();
            // Set again on recycled rows so they don't keep a stale search term.
            view.setHighlightText(searchText);
        }
        if (position == selectedIndex) {
            view.setHighlightRange(highlightColor, highlightStyle);
        } else {
            // Cleared explicitly because a recycled row may still carry the highlight of another
            // position.
            view.clearHighlight();
        }
        view.bind(getItem(position));
        view.setTextSize(fontSize);
        return convertView;
    }

    public void setSearchText(String text) {
        this.searchText = text;
    }

    public void selectItem(int index, int color, int style) {
        this.selectedIndex = index;
        this.highlightColor = color;
        this.highlightStyle = style;
    }
}
