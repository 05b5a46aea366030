/*
 * Applies the stored theme to one activity. applyTheme reads the theme key from NoteSettings. Only
 * when that key differs from the one last applied does it fetch the palette and set the light or
 * dark activity style, then notify the owning activity and after it the optional extra listener.
 * setVariant stores the style variant and calls applyTheme again.
 */
package com.sylalor.colornote.theme;

import android.app.Activity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.util.Assertions;

// must equal to activity
public class ActivityThemeHelper {
    private ThemeListener owner;
    private Activity activity;
    private String lastThemeKey;
    /**
     * 1 picks the plain NoTitle styles; any other value, including the default 0, picks the Trans
     * styles.
     */
    private int variant;
    private ThemeListener listener;

    public interface ThemeListener {
        void onThemeChanged(ThemePalette palette);
    }

    public ActivityThemeHelper(Activity activity, ThemeListener owner) {
        // Holds only when the activity itself implements ThemeListener and is passed as both
        // arguments.
        Assertions.assertTrue(activity == owner);
        this.activity = activity;
        this.owner = owner;
    }

    private int darkThemeStyle() {
        if (variant == 1) {
            return R.style.Theme_NoTitle_Dark;
        }
        return R.style.Theme_Trans_NoTitle_Dark;
    }

    private int lightThemeStyle() {
        if (variant == 1) {
            return R.style.Theme_NoTitle_Light;
        }
        return R.style.Theme_Trans_NoTitle_Light;
    }

    public void applyTheme() {
        String themeKey = NoteSettings.getThemeKey(activity);

        // lastThemeKey is null before the first call, so the first call always sets a style.
        if (lastThemeKey != null) {
            if (lastThemeKey.equals(themeKey)) {
                return;
            }
        }

        lastThemeKey = themeKey;

        ThemePalette palette = ThemeManager.getPalette(activity);
        if (palette.isLightTheme()) {
            activity.setTheme(lightThemeStyle());
        } else {
            activity.setTheme(darkThemeStyle());
        }

        this.owner.onThemeChanged(palette);
        if (listener != null) {
            this.listener.onThemeChanged(palette);
        }
    }

    public void setListener(ThemeListener listener) {
        this.listener = listener;
    }

    public void setVariant(int variant) {
        this.variant = variant;
        applyTheme();
    }

}
