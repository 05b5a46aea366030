/*
 * Drives a color-selection grid shown in a dialog on behalf of a NoteActivity. reloadColors
 * rebuilds the colors list as a leading 0 entry labelled with the all-colors string, followed by
 * one entry per id in ThemeManager.COLOR_IDS. The ColorGridAdapter displays that same list object.
 * A tap reports the tapped entry's count and dismisses the dialog, while a long press on a
 * non-zero entry reports it together with the selected color. In edit mode the grid's listeners
 * are removed, and saveColors writes back the names the adapter collected that differ from the
 * current ones.
 */
package com.sylalor.colornote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.NamedCount;
import com.sylalor.colornote.util.Assertions;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorPicker implements NoteActivity.ColorPickerListener {
    private Context context;
    private ColorGridAdapter adapter;
    private GridView gridView;
    private int selectedColor;
    /**
     * This is the same list instance the adapter wraps, so clearing and refilling it here changes
     * the grid once the adapter is notified.
     */
    private ArrayList<NamedCount> colors = new ArrayList<NamedCount>();
    private HashMap<Integer, Integer> colorIndex = new HashMap<Integer, Integer>();
    private Dialog dialog;
    private NoteActivity callback;
    private String noteId;

    /**
     * The adapter starts with the empty list, so the grid shows nothing until refresh or
     * reloadColors runs.
     */
    public ColorPicker(Context context, NoteActivity callback, Dialog dialog, View rootView, String noteId) {
        this.context = context;
        this.callback = callback;
        this.dialog = dialog;
        gridView = (GridView) rootView.findViewById(R.id.color_list);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        adapter = new ColorGridAdapter(this.context, colors);
        gridView.setAdapter(adapter);
        this.noteId = noteId;
    }

    /**
     * Maps every id in COLOR_IDS to the given index.
     */
    private void fillColorIndex(int index) {
        for (int c : ThemeManager.COLOR_IDS) {
            colorIndex.put(c, index);
        }
    }

    @Override
    public void refresh() {
        reloadColors();
    }

    public void reloadColors() {
        // The selected color must be read before the names below, because each name is looked up
        // for selectedColor.
        setSelectedColor(callback.getColorState().color, callback.getColorState().index);
        fillColorIndex(-1);

        colors.clear();
        // With n ids in COLOR_IDS the list holds n + 1 entries, and position 0 is the all-colors
        // entry with count 0.
        colors.add(new NamedCount(0, context.getString(R.string.all_colors), -1));
        for (int color : ThemeManager.COLOR_IDS) {
            colors.add(new NamedCount(color, ColorNames.getName(context, selectedColor, color), -1));
        }
        // The reset follows the refill, so colorNames gets exactly colors.size() null slots.
        adapter.resetColorNames();
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks positions in step with the adapter's colorNames array and skips null slots and names
     * equal to the current one. It reloads only after at least one setName, which refreshes the
     * labels and clears the slots.
     */
    public void saveColors() {
        try {
            String[] colorNames = adapter.getColorNames();
            boolean changed = false;
            for (int i = 0; i < colors.size(); i++) {
                NamedCount nc = colors.get(i);
                String newName = colorNames[i];

                if (newName != null && !newName.equals(nc.getName())) {
                    changed = true;
                    ColorNames.setName(context, selectedColor, nc.getCount(), newName);
                }
            }
            if (changed) {
                reloadColors();
            }
        } catch (Exception e) {
            Assertions.fail();
        }
    }

    public void setEditMode(boolean isEditMode) {
        adapter.setEditMode(isEditMode);
        // Invalidating forces every visible cell to rebind, so each one switches between its label
        // and its edit field.
        adapter.notifyDataSetInvalidated();
        if (isEditMode) {
            // Removed in edit mode so that tapping a cell to edit it neither selects a color nor
            // dismisses the dialog.
            gridView.setOnItemLongClickListener(null);
            gridView.setOnItemClickListener(null);
        } else {
            gridView.setOnItemLongClickListener(itemLongClickListener);
            gridView.setOnItemClickListener(itemClickListener);
        }
    }

    void setSelectedColor(final int color, final int index) {
        this.selectedColor = color;
        // A value of -1 stands for no selected color; while it holds, long presses report nothing.
        if (color != -1) {
            adapter.setFilterActive(true);
        } else {
            adapter.setFilterActive(false);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new DebouncedItemClickListener() {

        @Override
        public void onDebouncedItemClick(AdapterView<?> parent, View view, int pos, long id) {
            NamedCount nc = adapter.getItem(pos);
            // Tapping position 0 reports count 0, the all-colors entry.
            callback.onColorSelected(nc.getCount(), noteId);
            dialog.dismiss();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            NamedCount nc = adapter.getItem(position);
            // Returning false for the 0 entry leaves that long press unconsumed. Other entries
            // consume it even when selectedColor is -1 and nothing is reported.
            if (nc.getCount() != 0) {
                if (selectedColor != -1) {
                    callback.onColorLongPressed(selectedColor, nc.getCount());
                }
                return true;
            }
            return false;
        }
    };
}
