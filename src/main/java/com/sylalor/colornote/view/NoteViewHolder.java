/*
 * Fills one note grid cell, a CheckableRelativeLayout, from a NoteItem that is either given
 * directly with setNote or loaded from a cursor row with bindCursor; both end in bindAll. bindAll
 * applies palette colors, sets the title and body text, and sets the type icon in a fixed order
 * where later steps override earlier ones. Adapters call setItemHeight and setNoteTextSize before
 * binding. A check change lays a selection mask over the cell, and hover swaps the container
 * backgrounds between the base and highlight colors saved by applyTheme.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.notetype.ChecklistNoteType;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.DialogFactory;

public class NoteViewHolder extends NoteHolderBase {
    private CheckableRelativeLayout itemView;
    private TextView titleView;
    private TextView noteView;
    private ImageView typeImageView;
    private ImageView lockImageView;
    /**
     * Starts as an empty NoteItem that bindCursor refills in place; setNote replaces it with the
     * caller's object.
     */
    private NoteItem note;
    private View titlePadding;
    private View noteContainer;
    private View titleContainer;
    private View colorView;

    /**
     * Resolved from the theme on the first check and reused after that.
     */
    private Drawable selectionMask;
    private Context context;
    /**
     * Saved by applyTheme so that hover exit can restore the background.
     */
    protected int baseColor;
    protected int highlightColor;
    /**
     * Last applied height; the layout changes only when the height changes, so a first call with 0
     * does nothing.
     */
    private int height;
    private float textSize;

    public NoteViewHolder(CheckableRelativeLayout itemView) {
        context = itemView.getContext();
        this.itemView = itemView;
        titleView = this.itemView.findViewById(R.id.title);
        typeImageView = this.itemView.findViewById(R.id.type_image);
        noteView = this.itemView.findViewById(R.id.note);
        lockImageView = this.itemView.findViewById(R.id.lock_image);
        titleContainer = this.itemView.findViewById(R.id.title_container);
        noteContainer = this.itemView.findViewById(R.id.note_container);
        titlePadding = this.itemView.findViewById(R.id.title_padding);
        colorView = this.itemView.findViewById(R.id.color);

        note = new NoteItem();

        final NoteViewHolder ref = this;

        itemView.setListener(new CheckableRelativeLayout.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                updateSelection();
            }
        });

        itemView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        ref.setHoverHighlight(true);
                        return true;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        ref.setHoverHighlight(false);
                        return true;
                }
                return false;
            }
        });
    }

    void setItemHeight(int height) {
        if (this.height != height) {
            this.height = height;

            Resources res = context.getResources();
            int defaultTitleHeight = res.getDimensionPixelSize(R.dimen.gridTitleHeight);
            int defaultLineHeight = res.getDimensionPixelSize(R.dimen.gridLineHeight);

            // The note area gets what remains after the title and line heights: with a 300 px
            // cell, a 40 px title and a 4 px line, it gets 256 px.
            ViewUtils.setHeight(noteContainer, height - defaultTitleHeight - defaultLineHeight);
            ViewUtils.setHeight(titleContainer, defaultTitleHeight);
        }
    }

    void setNoteTextSize(float textSize) {
        if(this.textSize != textSize) {
            // The size is taken in pixels, not scaled sp.
            noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    void bindCursor(Cursor cursor) {
        // The cursor must be positioned on the row to show, and the reused NoteItem is overwritten
        // from it.
        note.loadFromCursor(cursor);
        bindAll();
    }

    void showReminderIcon(long reminderTime, int status, int updateCell) {
        // Branches are checked in order, and the first match wins. Status 32 and 16 need a
        // reminder time in milliseconds later than now, so a past reminder leaves the icon as
        // earlier steps set it. Status 16 with option 144 shows the same icon as plain 16, and 128
        // needs no time check. When nothing matches, nothing changes.
        if (status == 32 && reminderTime > System.currentTimeMillis()) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_access_time));
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
        } else if (status == 16 && updateCell == 144 && reminderTime > System.currentTimeMillis()) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_event_note));
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
        } else if (status == 16 && reminderTime > System.currentTimeMillis()) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_event_note));
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
        } else if (status == 128) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_pin_to_statusbar));
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
        }
    }

    private void applyTheme(ThemePalette palette) {
        int noteColor = note.getColor();
        // The note's completed flag drives the faded, struck-through look.
        boolean isLocked = note.isCompleted();

        baseColor = palette.getIconTintColor(noteColor);
        // setHoverHighlight uses both colors.
        highlightColor = palette.getBlendedColor(baseColor);

        noteContainer.setBackgroundColor(palette.getIconTintColor(noteColor));
        titleContainer.setBackgroundColor(palette.getIconTintColor(noteColor));
        colorView.setBackgroundColor(palette.getSecondaryTextColor(noteColor));

        if (isLocked) {
            int widgetColor = palette.getWidgetColor(noteColor);
            // Completed notes draw the title and body at alpha 102 of 255, about 40 percent;
            // otherwise the title is opaque and the body is drawn at 221, about 87 percent.
            titleView.setTextColor(ViewUtils.withAlpha(102, widgetColor));
            noteView.setTextColor(ViewUtils.withAlpha(102, widgetColor));
        } else {
            int widgetColor = palette.getWidgetColor(noteColor);
            titleView.setTextColor(widgetColor);
            noteView.setTextColor(ViewUtils.withAlpha(221, widgetColor));
        }
    }

    private void setTypeImageDimmed(boolean isLocked) {
        if (isLocked) {
            if (typeImageView.getDrawable() != null) {
                // mutate gives this view its own drawable state, so changing the alpha here leaves
                // other users of the cached icon untouched.
                typeImageView.getDrawable().mutate().setAlpha(102);
            }
        } else {
            if (typeImageView.getDrawable() != null) {
                typeImageView.getDrawable().mutate().setAlpha(255);
            }
        }

    }

    private void bindTitleAndNote(boolean isLocked, String title, CharSequence note, int status) {
        if (isLocked) {
            titleView.setText(ViewUtils.strikeThrough(title));
        } else {
            titleView.setText(title);
        }

        // A nonzero lock type hides the body text behind a lock icon; in the other branch
        // INVISIBLE keeps the icon's space in the layout.
        if (status != 0) {
            lockImageView.setVisibility(View.VISIBLE);
            lockImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_lock));
            noteView.setText("");
        } else {
            noteView.setText(note);
            lockImageView.setVisibility(View.INVISIBLE);
        }
    }

    void showWarningIcon(boolean hasWarning) {

        // Only ever shows the icon; with no warning, the current icon is left as it is.
        if (hasWarning) {
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_warning_red));
        }
    }

    private void showStatusIcon(int mode) {
        // Type 0 clears the icon and shows the title padding instead, and type 16 shows a
        // checkmark; other types keep the drawable from the previous bind.
        if (mode == 0) {
            typeImageView.setImageDrawable(null);
            typeImageView.setVisibility(View.GONE);
            titlePadding.setVisibility(View.VISIBLE);
        } else if(mode == 16) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_done_thick));
            typeImageView.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
        }
    }

    private void showDeleteIcon(int mode) {
        // Changes only the drawable, not visibility, so the delete icon shows only where an
        // earlier step made the image visible.
        if (mode != 0) {
            typeImageView.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_delete));
        }
    }


    private void bindAll() {
        ThemePalette palette = ThemeManager.getPalette(context);

        String title = note.getContent();
        int status = note.getType();
        CharSequence noteText;
        // ChecklistNoteType turns type 16 content into styled text, and other types show it as
        // plain text; the title variable holds the note's content.
        if (status == 16) {
            noteText = ChecklistNoteType.toSpannedText(context, title, true, true);
        } else {
            noteText = new SpannableStringBuilder(title);
        }

        // Order matters here. showStatusIcon resets the type icon, and the reminder, warning and
        // delete steps may replace it. Dimming runs before the last two, so it affects only the
        // drawable present at that point.
        applyTheme(palette);
        showStatusIcon(status);
        bindTitleAndNote(note.isCompleted(), note.getTitle(), noteText, note.getLockType());
        showReminderIcon(note.getReminderDate(), note.getReminderType(), note.getReminderOption());
        setTypeImageDimmed(note.isCompleted());
        showWarningIcon(note.hasWarning());
        showDeleteIcon(note.getDeletedState());
    }
    
    void setNote(NoteItem note) {
        this.note = note;
        bindAll();
    }

    @Override
    public NoteItem getNote() {
        return note;
    }

    private void setHoverHighlight(boolean hover) {
        if (hover) {
            noteContainer.setBackgroundColor(highlightColor);
            titleContainer.setBackgroundColor(highlightColor);
        } else {
            noteContainer.setBackgroundColor(baseColor);
            titleContainer.setBackgroundColor(baseColor);
        }
    }

    private void updateSelection() {
        // A checked cell gets the theme's selectionMask as its foreground, and an unchecked cell
        // has it cleared.
        if (itemView.isChecked()) {
            if (selectionMask == null) {
                selectionMask = DialogFactory.resolveDrawable(context, R.attr.selectionMask);
            }
            itemView.setForegroundDrawable(selectionMask);
        } else {
            itemView.setForegroundDrawable(null);
        }
    }
}
