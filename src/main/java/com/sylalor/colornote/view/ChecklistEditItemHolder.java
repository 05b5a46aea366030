/*
 * Caches the views of one checklist edit row, sets them up once for drag mode or move mode, and
 * then rebinds them for each item. bind shows the item text, struck through and faded when the
 * item is checked, and resets the row from any drag state. bindButtons tags the buttons with the
 * row position. showDragExpansion and setExpanded switch between the normal content, a placeholder
 * and a divider, and a hover listener shows the pressed color as background while a pointer is
 * over the row.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class ChecklistEditItemHolder {
    private View rootView;
    private TextView textView;
    private TextView dragExpansion;
    private View divider;
    private View content;
    private ImageView deleteButton;
    private ImageView upButton;
    private ImageView downButton;
    private ImageView dragHandle;

    /**
     * Supplies the context and the selection that serves as the text color index.
     */
    private ChecklistEditAdapter adapter;
    /**
     * Pressed color from the palette, refreshed on each bind and shown while the row is hovered; 0
     * until the first bind.
     */
    private int backgroundColor;

    public ChecklistEditItemHolder(ChecklistEditAdapter adapter, View convertView, boolean dragEnabled) {
        this.adapter = adapter;
        rootView = convertView;
        textView = convertView.findViewById(R.id.text);
        dragExpansion = convertView.findViewById(R.id.dragexpansion);
        divider = convertView.findViewById(R.id.divider);
        content = convertView.findViewById(R.id.content);
        upButton = convertView.findViewById(R.id.btn_up);
        downButton = convertView.findViewById(R.id.btn_down);
        deleteButton = convertView.findViewById(R.id.btn_del);
        dragHandle = convertView.findViewById(R.id.icon_drag);

        final ChecklistEditItemHolder thisHolder = this;

        if (dragHandle != null) {
            // The drag handle, delete button and arrow buttons are optional in the layout, hence
            // the null checks; downButton is assumed present whenever upButton is.
            dragHandle.setImageDrawable(IconDrawableCache.getDefaultInstance().getLargeThemedIcon(R.raw.ic_drag_handle));
        }

        if (deleteButton != null) {
            // The delete icon is always red, whatever the theme.
            deleteButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getLargeIconWithColor(R.raw.ic_close_x, Color.RED));
        }

        if (dragEnabled) {  // Drag & Drop mode
            if (upButton != null) {
                upButton.setVisibility(View.GONE);
                downButton.setVisibility(View.GONE);
            }
        } else { // Move mode
            if (dragHandle != null) {
                dragHandle.setVisibility(View.GONE);
            }

            if (upButton != null) {
                upButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getLargeThemedIcon(R.raw.ic_arrow_up));
                downButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getLargeThemedIcon(R.raw.ic_arrow_down));
            }
        }

        if (textView != null) {
            // The text and the placeholder both get at least the standard list item height, so a
            // short row and the drag placeholder match a normal row.
            textView.setMinHeight(ScreenLayout.getListItemHeight(convertView.getContext()));
        }

        if (dragExpansion != null) {
            dragExpansion.setMinHeight(ScreenLayout.getListItemHeight(convertView.getContext()));
        }

        rootView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        thisHolder.setHoverBackground(true);
                        return true;

                    case MotionEvent.ACTION_HOVER_EXIT:
                        thisHolder.setHoverBackground(false);
                        return true;

                }
                return false;
            }
        });
    }

    private void setHoverBackground(boolean highlight) {
        if (highlight) {
            rootView.setBackgroundColor(backgroundColor);
        } else {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Color is the palette's widget color at the adapter's selection; checked items get alpha 102
     * of 255, about 40 percent, plus strike-through. Rereading the text as a String drops spans,
     * so an unchecked recycled row loses an old strike-through; bind must set the text first.
     */
    private void setTextHighlight(boolean isCompleted) {
        Context context = adapter.getContext();

        int popColor = ThemeManager.getPalette(context).getWidgetColor(adapter.getSelection());
        if (isCompleted) {
            textView.setTextColor(ViewUtils.withAlpha(102, popColor));
            String text = textView.getText().toString();
            textView.setText(ViewUtils.strikeThrough(text));
        } else {
            String text = textView.getText().toString();
            textView.setTextColor(popColor);
            textView.setText(text);
        }
    }

    public void showDragExpansion() {
        content.setVisibility(View.GONE);
        dragExpansion.setVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
    }

    public void setExpanded(boolean fakeMat, Drawable fakeShadowDrawable) {
        // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT.
        ViewUtils.setHeight(rootView, -2);
        // fakeMat shows the content, placeholder and divider together, with the given drawable as
        // the divider background; otherwise only the content shows.
        if (fakeMat) {
            dragExpansion.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);
            divider.setBackgroundDrawable(fakeShadowDrawable);
        } else {
            dragExpansion.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    public void bindButtons(int position,
                            View.OnClickListener upClick,
                            View.OnClickListener downClick,
                            View.OnClickListener delClick) {
        // Positions are stored as Integer tags for the shared listeners. Unlike the constructor,
        // these calls make no null checks, so all three buttons must exist.
        upButton.setTag(Integer.valueOf(position));
        upButton.setOnClickListener(upClick);
        downButton.setTag(Integer.valueOf(position));
        downButton.setOnClickListener(downClick);
        deleteButton.setTag(Integer.valueOf(position));
        deleteButton.setOnClickListener(delClick);
    }

    public void bind(ChecklistItem item) {
        ThemePalette palette = ThemeManager.getPalette(adapter.getContext());
        backgroundColor = palette.getPressedColor();
        // A recycled row may still be in a drag state, so expansion is reset before the text is
        // bound.
        setExpanded(false, null);
        textView.setText(item.getText());
        setTextHighlight(item.isChecked());

        // jumpDrawablesToCurrentState ends any running state transition, such as a pressed look
        // left over from the row's previous item; the method exists only from Honeycomb on, hence
        // the check.
        if (ThemeUtils.hasHoneycomb()) {
            if (deleteButton != null)
                deleteButton.jumpDrawablesToCurrentState();
            if (upButton != null) {
                upButton.jumpDrawablesToCurrentState();
                downButton.jumpDrawablesToCurrentState();
            }
        }
    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }
}
