/*
 * Routes every colour query to a method of one cached palette chosen by the theme key in the
 * settings. Callers use either the static getPalette helpers or the instance getters. Each query
 * rereads the key first, so a changed setting swaps the palette on the next call without any
 * listener. Any key other than DARK or SOFT gets the light palette.
 */
package com.sylalor.colornote;

import android.content.Context;

import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.theme.DarkThemePalette;
import com.sylalor.colornote.theme.LightAltThemePalette;
import com.sylalor.colornote.theme.LightThemePalette;
import com.sylalor.colornote.theme.ThemePalette;

/**
 * Picks the palette for the theme key in the settings ("COLORTABLE/DEFAULT", "COLORTABLE/SOFT",
 * "COLORTABLE/DARK") and answers colour questions from it.
 */
public class ThemeManager {
    /** The nine note colours, in the order the colour pickers show them. */
    public static final int[] COLOR_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Replaced whenever getInstance sees a different application context, so the static always
     * follows the latest Application.
     */
    private static ThemeManager instance;

    private final Context context;
    /**
     * The key the cached palette was built for. It is compared with the current setting to notice
     * a theme switch.
     */
    private String themeKey;
    private ThemePalette palette;

    private ThemeManager(Context context) {
        this.context = context;
    }

    public static synchronized ThemeManager getInstance(Context context) {
        // Bound to the Application it reads the settings of; another one (a test's) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }

    public static ThemePalette getPalette(Context context) {
        return getInstance(context).currentPalette();
    }

    public static ThemePalette getTheme(Context context) {
        return getPalette(context);
    }

    public static ThemePalette getThemeColors(Context context) {
        return getPalette(context);
    }

    public static ThemePalette getThemePalette(Context context) {
        return getPalette(context);
    }

    /**
     * Synchronized on the instance so that two threads cannot build palettes at once and leave
     * themeKey and palette out of step.
     */
    private synchronized ThemePalette currentPalette() {
        String key = NoteSettings.getThemeKey(context);
        // Rebuilds only when nothing is cached or the key differs. For example, switching from
        // SOFT to DARK builds one DarkThemePalette, and later calls that still read DARK reuse it.
        // key.equals needs getThemeKey to return a non-null key.
        if (palette == null || !key.equals(themeKey)) {
            if ("COLORTABLE/DARK".equals(key)) {
                palette = new DarkThemePalette(context);
            } else if ("COLORTABLE/SOFT".equals(key)) {
                palette = new LightAltThemePalette(context);
            } else {
                palette = new LightThemePalette(context);
            }
            themeKey = key;
        }
        return palette;
    }

    /** The UI colour table; index 5 is the list background. */
    public int getColor(int index) {
        return currentPalette().getTextPrimaryColor(index);
    }

    public int getHighlightColor() {
        return currentPalette().getHighlightColor();
    }

    /** The colour that a colour index shows as in the current theme (ColorPreference's swatch, the colour dialog). */
    public int resolveColor(int color) {
        // resolveColor, getWidgetBackgroundColor and getTitleBackgroundColor all return the same
        // palette value, getNoteBackgroundColor, for a given index.
        return currentPalette().getNoteBackgroundColor(color);
    }

    /** A note's page in the editor: the list's note colour. */
    public int getBackgroundColor(int color) {
        // This is the same palette call as getBodyBackgroundColor, so the editor page and the body
        // share one colour per index.
        return currentPalette().getIconTintColor(color);
    }

    public int getTextColor(int color) {
        return currentPalette().getSecondaryTextColor(color);
    }

    public boolean isLightTheme() {
        return currentPalette().isLightTheme();
    }

    public boolean isLight() {
        return isLightTheme();
    }

    /** The ruled lines of a note's paper in the editor. */
    public int getLineColor(int color) {
        return currentPalette().getDividerColor(color);
    }

    /** Widget colours: the 1x1 background is tinted with the note colour. */
    public int getWidgetBackgroundColor(int color) {
        return currentPalette().getNoteBackgroundColor(color);
    }

    public int getWidgetTextColor(int color) {
        // getWidgetTextColor and getBodyTextColor both map to the palette's getWidgetColor.
        return currentPalette().getWidgetColor(color);
    }

    public int getTitleBackgroundColor(int color) {
        return currentPalette().getNoteBackgroundColor(color);
    }

    public int getTitleTextColor(int color) {
        return currentPalette().getToolbarColor(color);
    }

    public int getBodyBackgroundColor(int color) {
        return currentPalette().getIconTintColor(color);
    }

    public int getBodyTextColor(int color) {
        return currentPalette().getWidgetColor(color);
    }
}
