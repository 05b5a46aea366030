/*
 * Supplies the cells of a color grid, where each NamedCount becomes a cell whose background is the
 * theme's panel color for its count value and whose label or edit field shows its name. Cell views
 * are recycled through a ColorCellHolder kept in the view's tag, and bind reapplies the
 * per-position state on each getView call. In edit mode, text in a cell's EditText is written into
 * the shared colorNames array at that cell's position, and the caller reads it back through
 * getColorNames. A count of zero marks the special cell, which is drawn with a grey border and
 * crossing lines instead of a panel color and cannot be renamed.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.NamedCount;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.Assertions;

import java.util.List;

public class ColorGridAdapter extends ArrayAdapter<NamedCount> {
    ThemePalette colorTheme;
    Context context;
    /**
     * Each slot is null until the cell at that position is bound with a non-zero count or edited,
     * because the watcher fires both on typing and on the setText in bind. The array is sized from
     * the list, so its length must match the item count.
     */
    private String[] colorNames;
    private boolean editMode;

    public ColorGridAdapter(Context context, List<NamedCount> list) {
        super(context, 0, list);
        this.context = context;
        colorTheme = ThemeManager.getThemePalette(context);
        colorNames = new String[list.size()];
    }

    /**
     * Replaces the array with fresh null slots, one per current item. Call this after the backing
     * list is refilled so that positions written by the watchers still fit.
     */
    public void resetColorNames() {
        colorNames = new String[getCount()];
    }

    public String[] getColorNames() {
        return colorNames;
    }

    public void setEditMode(boolean on) {
        editMode = on;
    }

    public void setFilterActive(boolean active) {
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's count, so click listeners receive the color value as the id, which
        // is 0 for the special cell.
        return getItem(position).getCount();
    }

    /**
     * A new view is inflated with no parent and gets its holder stored in the tag. A recycled view
     * already carries one, so the cast below holds for views made here.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ColorCellHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_colorgrid_item, null);
            holder = new ColorCellHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ColorCellHolder) view.getTag();
        }

        holder.bind(getItem(position), position);
        return view;
    }

    /**
     * Caches one cell's child views and remembers the color and position last bound to it. The
     * hover and text listeners are attached once, so they always act on whatever item the recycled
     * view currently shows.
     */
    public class ColorCellHolder {
        private View rootView;
        private View itemContainer;
        private TextView label;
        private EditText nameEdit;
        private int colorId;
        private int position;
        /**
         * Read from the palette once, when the holder is built.
         */
        private int mHoverColor = colorTheme.getPressedColor();

        public ColorCellHolder(View view) {
            rootView = view;
            label = (TextView) rootView.findViewById(R.id.text);
            nameEdit = (EditText) rootView.findViewById(R.id.edit);
            itemContainer = rootView.findViewById(R.id.item_container);

            rootView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    // Enter and exit are consumed; any other hover action returns false and is
                    // left to other handlers.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            setHover(true);
                            return true;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            setHover(false);
                            return true;
                    }
                    return false;
                }
            });

            // The watcher is attached once per view but writes to the holder's current position,
            // so bind must assign position before it calls setText.
            nameEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        colorNames[position] = s.toString();
                    } catch (Exception e) {
                        Assertions.fail();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });
        }

        private void setHover(boolean hover) {

            if (hover) {
                rootView.setBackgroundColor(mHoverColor);
            } else {
                // Zero clears the row back to a transparent background.
                rootView.setBackgroundColor(0);
            }

            int panelColor = colorTheme.getPanelColor(colorId);
            // The special zero cell keeps its cross-line drawable; only cells with a real color
            // swap between the blended and plain panel color.
            if (colorId != 0) {
                if (hover) {
                    itemContainer.setBackgroundColor(colorTheme.getBlendedColor(panelColor));
                } else {
                    itemContainer.setBackgroundColor(panelColor);
                }
            }
        }

        void bind(NamedCount nc, int pos) {
            // This comes first because nameEdit.setText further down triggers the watcher, which
            // stores the name at this position.
            position = pos;
            final Context c = getContext();
            colorId = nc.getCount();
            // The zero cell wraps the grey border drawable in a CrossLineDrawable, with a stroke
            // width of 1 dp converted to pixels. Its edit text is left untouched.
            if (colorId == 0) {
                GradientDrawable rect = (GradientDrawable) c.getResources()
                        .getDrawable(R.drawable.bg_grey_border);
                CrossLineDrawable dr = new CrossLineDrawable(rect, 0x44888888, ViewUtils.dpToPx(c,
                        1));
                itemContainer.setBackgroundDrawable(dr);
                label.setText("");
            } else {
                itemContainer.setBackgroundColor(colorTheme.getPanelColor(nc.getCount()));
                label.setText(nc.getName());
                nameEdit.setText(nc.getName());
            }
            // In edit mode the label stays INVISIBLE, so it keeps its space. The edit field is
            // GONE for the zero cell, so only real colors can be renamed.
            if (editMode) {
                label.setVisibility(View.INVISIBLE);
                if (nc.getCount() == 0) {
                    nameEdit.setVisibility(View.GONE);
                } else {
                    nameEdit.setVisibility(View.VISIBLE);
                }

                // The text color comes from the palette color for the cell's count, in both modes.
                nameEdit.setTextColor(colorTheme.getPaletteColor(nc.getCount()));
            } else {
                label.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.INVISIBLE);

                label.setTextColor(colorTheme.getPaletteColor(nc.getCount()));
            }
        }
    }
}
