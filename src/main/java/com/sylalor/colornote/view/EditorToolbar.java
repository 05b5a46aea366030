/*
 * Wraps an inflated toolbar layout: the constructor looks up each child widget by id once, and the
 * methods then switch it between an editing state (enterColorMode, mode 1) and a viewing state
 * (showViewMode, mode 2). Both of those methods end by calling updateButtons, which sets the back
 * button's visibility and icon from the screen width and the current mode. Icons fetched from
 * IconDrawableCache are themed with the color field, so they follow whatever setColor last stored.
 * Touches on the title go to a gesture detector only while touchEnabled is true: view mode turns
 * it on and color mode turns it off.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class EditorToolbar implements NoteEditorHost {
    Context context;
    MyImageButton backButton;
    EditText titleField;
    MyImageButton editButton;
    MyImageButton overflowButton;
    MyImageButton colorButton;
    HorizontalProgressBar progressBar;
    View separator;
    /**
     * Set to 1 by enterColorMode and 2 by showViewMode; updateButtons reads it to pick the done
     * icon or the back arrow.
     */
    int mode;
    ViewGroup root;
    AnchorView anchor;
    /**
     * When true, the title's touch listener passes events to gestureDetector and consumes them;
     * when false, the title field handles them itself.
     */
    boolean touchEnabled;
    GestureDetector gestureDetector;
    /**
     * Last note color given to setColor; every getThemedIcon call in this class uses it, so an
     * icon takes the value current at the moment it is loaded.
     */
    int color;

    /**
     * The view is cast to ViewGroup and must contain the children looked up below; the overflow
     * button is used at once, so it must be present.
     */
    public EditorToolbar(View view) {
        context = view.getContext();
        this.root = (ViewGroup) view;

        titleField = (EditText) view.findViewById(R.id.edit_title);
        editButton = (MyImageButton) view.findViewById(R.id.edit_btn);
        colorButton = (MyImageButton) view.findViewById(R.id.color_btn);
        overflowButton = (MyImageButton) view.findViewById(R.id.overflow_btn);
        backButton = (MyImageButton) view.findViewById(R.id.back_btn);
        progressBar = (HorizontalProgressBar) view.findViewById(R.id.progress_bar);
        separator = view.findViewById(R.id.sep0);

        anchor = (AnchorView) view.findViewById(R.id.anchor);

        overflowButton.setImageDrawable(IconDrawableCache.getDefaultInstance()
              .getThemedIcon(R.raw.ic_more_vert, color));
    }

    @Override
    public MyImageButton getButton(int id) {
        // Only the four toolbar button ids are mapped; any other id returns null.
        switch (id) {
            case R.id.back_btn:
                return backButton;
            case R.id.edit_btn:
                return editButton;
            case R.id.color_btn:
                return colorButton;
            case R.id.overflow_btn:
                return overflowButton;

        }
        return null;
    }

    @Override
    public MyImageButton findButton(int id) {
        return null;
    }

    @Override
    public AnchorView getAnchor() {
        return anchor;
    }

    public void addTitleWatcher(TextWatcher titleWatcher) {
        titleField.addTextChangedListener(titleWatcher);
    }

    /**
     * The edit button stays in the layout but is disabled, while the color button is removed from
     * layout with GONE.
     */
    public void hideEditAndColor() {
        editButton.setEnabled(false);
        colorButton.setVisibility(View.GONE);

    }

    public EditText getTitle() {
        return titleField;
    }

    /**
     * Trimmed, so a title of only whitespace becomes an empty string; applyTextStyle writes this
     * back, so restyling also removes leading and trailing spaces from the field.
     */
    public String getTitleText() {
        return titleField.getText().toString().trim();
    }

    /**
     * On wide screens the separator is hidden and the back button is shown, with a done icon in
     * mode 1 and a back arrow otherwise; narrow screens reverse both visibilities. Heights are
     * applied again on every call so all four buttons match the current toolbar height.
     */
    public void updateButtons() {
        if (ScreenLayout.isWideScreen(context)) {
            separator.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            if (mode == 1) {
                backButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_done, color));
            } else {
                backButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_arrow_back, color));
            }
        } else {
            separator.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }

        int toolbarHeight = ScreenLayout.getToolbarHeight(context);
        ViewUtils.applyToolbarHeight(backButton, toolbarHeight);
        ViewUtils.applyToolbarHeight(editButton, toolbarHeight);
        ViewUtils.applyToolbarHeight(colorButton, toolbarHeight);
        ViewUtils.applyToolbarHeight(overflowButton, toolbarHeight);
    }

    public void focusTitle() {
        titleField.requestFocus();
    }

    public void setBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setColor(int color) {
        this.color = color;
        ThemePalette palette = ThemeManager.getPalette(context);

        root.setBackgroundColor(palette.getPanelColor(color));
        progressBar.setProgressBarColor(palette.getSelectedColor());
        // The cast expects the GradientDrawable that enterColorMode installs; a null drawable is
        // skipped, but any other drawable type throws ClassCastException.
        GradientDrawable drawable = ((GradientDrawable) colorButton.getDrawable());
        if (drawable != null) {
            drawable.setColor(palette.getNoteBackgroundColor(color));
        }
        // SRC_IN keeps each icon's alpha shape and replaces its pixels with the display color, so
        // all three buttons share one tint.
        tintDrawable(overflowButton.getDrawable(), palette.getDisplayColor(color));
        tintDrawable(editButton.getDrawable(), palette.getDisplayColor(color));
        tintDrawable(backButton.getDrawable(), palette.getDisplayColor(color));
    }

    /**
     * A null drawable is ignored, so buttons without an image are skipped.
     */
    void tintDrawable(Drawable d, int color) {
        if (d == null) {
            return;
        }
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setColorClickListener(View.OnClickListener listener) {
        colorButton.setOnClickListener(listener);
    }

    public void setEditClickListener(View.OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    /**
     * Modes 1 and 2 both show the revert icon; mode 3 disables the button and shows a block icon;
     * other values change nothing. Only mode 3 changes the enabled state here, so the button stays
     * disabled until enterColorMode or showViewMode enables it again.
     */
    public void setEditButtonState(int editButtonMode) {
        switch (editButtonMode) {
            case 4:
                editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_mode_edit, color));
                break;
            case 1:
                editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_revert, color));
                break;
            case 2:
                editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_revert, color));
                break;
            case 3:
                editButton.setEnabled(false);
                editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                        R.raw.ic_block, color));
                break;
        }
    }

    /**
     * Enters mode 1 and stops gesture handling on the title. A checklist title becomes focusable
     * and editable; otherwise it is disabled but marked selected. The edit button's done icon uses
     * the color field, not the color argument, and the button is then hidden.
     */
    public void enterColorMode(boolean checklist, int color) {
        mode = 1;
        setTouchEnabled(false);
        if (checklist) {
            titleField.setSelected(true);
            titleField.setFocusable(true);
            titleField.setFocusableInTouchMode(true);
            titleField.setEnabled(true);
        } else {
            titleField.setEnabled(false);
            titleField.setSelected(true);
        }
        // A new GradientDrawable is created from the resource and filled with the note color; the
        // cast requires that resource to be a shape drawable.
        GradientDrawable drawable = ((GradientDrawable) context.getResources().getDrawable(
                R.drawable.btn_color_selector_note));
        drawable.setColor(ThemeManager.getPalette(context).getNoteBackgroundColor(
                color));

        colorButton.setImageDrawable(drawable);
        colorButton.setVisibility(View.VISIBLE);
        editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                R.raw.ic_done, this.color));
        editButton.setEnabled(true);
        editButton.setVisibility(View.GONE);
        // Runs last so the back button shows the done icon for mode 1.
        updateButtons();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Replaces any earlier detector and touch listener. While touchEnabled is true, every touch is
     * consumed after the detector sees it, so the EditText never receives it.
     */
    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = new GestureDetector(context, listener);
        titleField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchEnabled) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
                return false;
            }
        });
    }

    public void setTitleText(CharSequence text) {
        // setTextKeepState keeps the current selection where the new text allows it.
        titleField.setTextKeepState(text);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        titleField.setOnEditorActionListener(listener);
    }

    /**
     * Format 1 shows plain text in the title color. Format 2 passes the text through
     * formatCheckedText and uses the palette color at alpha 0x66, about 40% opacity. Format 3
     * shows plain text in the palette color. Any other value leaves the field unchanged.
     */
    public void applyTextStyle(int textFormat, ThemePalette palette, int color) {
        String text = getTitleText();
        switch (textFormat) {
            case 1:
                setTitleText(text);
                titleField.setTextColor(palette.getTitleColor());
                break;
            case 2:
                setTitleText(ViewUtils.formatCheckedText(text));
                titleField.setTextColor(ViewUtils.withAlpha(0x66, palette
                        .getPaletteColor(color)));
                break;
            case 3:
                setTitleText(text);
                titleField.setTextColor(palette.getPaletteColor(color));
                break;
        }
    }

    public void setupMenu(MenuBarController menu) {
        // With no popup items the overflow button is hidden; otherwise it is shown and opens the
        // menu's popup when clicked.
        if (menu.getPopupItems().size() == 0) {
            overflowButton.setVisibility(View.GONE);
        } else {
            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setOnClickListener(menu.getPopupClickListener());
        }
    }

    /**
     * In mode 2 the title is enabled but not focusable, so with touchEnabled on, taps reach the
     * gesture detector instead of starting text entry. Requesting focus on root takes focus away
     * from the title.
     */
    public void showViewMode() {
        mode = 2;
        setTouchEnabled(true);
        titleField.setSelected(false);
        titleField.setFocusable(false);
        titleField.setFocusableInTouchMode(false);
        titleField.setEnabled(true);
        editButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getThemedIcon(
                R.raw.ic_mode_edit, color));
        editButton.setEnabled(true);
        editButton.setVisibility(View.VISIBLE);
        colorButton.setVisibility(View.GONE);
        root.requestFocus();
        updateButtons();
    }

    /**
     * INVISIBLE, not GONE, keeps the bar's space, so the toolbar does not shift when progress is
     * toggled.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public EditText getTitleField() {
        return null;
    }

}
