/*
 * Holds one mutable list of checklist items that callers read and edit by position. getItems hands
 * out the live list rather than a copy, so edits made through it and through the methods here are
 * seen by every holder. Every position passed in must lie in 0..size-1, or ArrayList throws
 * IndexOutOfBoundsException.
 */
package com.sylalor.colornote.activity2.checklist;

import com.sylalor.colornote.data.ChecklistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the checklist being viewed or edited, shared by the editor and its list adapters.
 */
public class NoteSource {
    private final ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();

    public ChecklistItem getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    public List<ChecklistItem> getItems() {
        return items;
    }

    public void setItems(List<ChecklistItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public void add(String text) {
        items.add(new ChecklistItem(text, false));
    }

    public void remove(int position) {
        items.remove(position);
    }

    /** Takes the item out of its place and puts it at {@code to}. */
    public void move(int from, int to) {
        if (to < 0 || to >= items.size() || from == to) {
            return;
        }
        // Removing first shifts the later items down, then the item goes in at the new index:
        // [a,b,c] with move(0,2) becomes [b,c] and then [b,c,a]. Only to is range-checked, so a
        // bad from still throws.
        items.add(to, items.remove(from));
    }

    public void toggle(int position) {
        ChecklistItem item = items.get(position);
        // The item is replaced by a new one with the same text and the checked flag flipped,
        // rather than changed in place.
        items.set(position, new ChecklistItem(item.getText(), !item.isChecked()));
    }
}
