/*
 * Holds the views of a title bar, which bindViews looks up and every other method uses, so
 * bindViews must run first. applyColorIndex colors the container, center text and both side
 * buttons from the current theme palette and stores the index, so that onThemeChanged can repaint
 * with it. setMode shows or hides the side buttons, and the notification methods do nothing when
 * the layout has no title_noti view.
 */
package com.sylalor.colornote.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class TitleBarViews {
    View rootView;
    View titleContainer;
    TextView centerText;
    ImageView leftButton;
    ImageView rightButton;
    TextView notiText;
    View colorNotiBar;

    /**
     * Stays 0 until applyColorIndex is called; onThemeChanged reuses the stored value.
     */
    int colorIndex = 0;

    public void applyColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        // The palette is looked up from the root's context on each call.
        ThemePalette palette = ThemeManager.getPalette(rootView.getContext());
        titleContainer.setBackgroundColor(palette.getPanelColor(colorIndex));
        centerText.setTextColor(palette.getPaletteColor(colorIndex));
        leftButton.setColorFilter(palette.getPaletteColor(colorIndex));
        rightButton.setColorFilter(palette.getPaletteColor(colorIndex));
    }

    public void bindViews(View root, Fragment fragment) {
        rootView = root;
        root.findViewById(R.id.title_layout);
        titleContainer = root.findViewById(R.id.title_container);
        centerText = (TextView) root.findViewById(R.id.text_button_center);
        leftButton = (ImageView) root.findViewById(R.id.text_button_left);
        rightButton = (ImageView) root.findViewById(R.id.text_button_right);
        notiText = (TextView) root.findViewById(R.id.title_noti);
        colorNotiBar = root.findViewById(R.id.color_noti);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        centerText.setOnClickListener(listener);
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }

    public void setCenterText(CharSequence text) {
        centerText.setText(text);
    }

    public void setCenterTextColor(int color) {
        centerText.setTextColor(color);
    }

    public void setColorNotiColor(int color) {
        colorNotiBar.setBackgroundColor(color);
    }

    public void setButtonsEnabled(boolean enabled) {
        centerText.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    public void setLeftIcon(int rawId) {
        leftButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getTitleIcon(rawId));
    }

    public void setRightIcon(int rawId) {
        rightButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getTitleIcon(rawId));
    }

    // 1: center text only, 3: center text with both side buttons
    public void setMode(int mode) {
        // Any mode other than 1 or 3 leaves all three visibilities unchanged.
        if (mode == 1) {
            centerText.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        } else if (mode == 3) {
            centerText.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    public void showNoti(String text) {
        // notiText is null when the layout lacks title_noti; the call then does nothing.
        if (notiText != null) {
            notiText.setVisibility(View.VISIBLE);
            notiText.setText(text);
        }
    }

    public void hideNoti() {
        if (notiText != null) {
            notiText.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the palette argument: applyColorIndex fetches the palette again from ThemeManager
     * and repaints with the stored index.
     */
    public void onThemeChanged(ThemePalette palette) {
        applyColorIndex(colorIndex);
    }
}
