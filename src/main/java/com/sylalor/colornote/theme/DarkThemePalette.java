/*
 * Colour tables for the dark theme. Each colour getter indexes one static array with its argument
 * and returns the ARGB int stored there, with no bounds check, so an index outside the array
 * throws ArrayIndexOutOfBoundsException. Most tables have ten entries indexed by note colour 0 to
 * 9. The text-primary, hint and alpha tables are indexed by role slots instead. isLightTheme
 * returns false, which the base constructor reads to pick the dark highlight colour.
 */
package com.sylalor.colornote.theme;

import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class DarkThemePalette extends ThemePalette {
    /**
     * Index 0 holds a visible colour here, while most per-note tables leave index 0 at 0, fully
     * transparent.
     */
    static final int PANEL_COLORS[] = {
            0xFF383838,
            0xFF660000,
            0xFF944304,
            0xFF777700,
            0xFF006600,
            0xFF113366,
            0xFF4E0978,
            0xFF282828,
            0xFF777777,
            0xFFD0D0D0,
    };

    /**
     * Entries 1 to 9 all hold the same value.
     */
    static final int ICON_TINT_COLORS[] = {
            0x00000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
    };

    /**
     * Same ten values as the separator tables of both light palettes.
     */
    static final int SEPARATOR_COLORS[] = {
            0x00000000,
            0xFFFFA0A0,
            0xFFFFB060,
            0xFFF8F880,
            0xFFBBFFBB,
            0xFF84A5FF,
            0xFFCE82E8,
            0xFF333333,
            0xFFCCCCCC,
            0xFFF8F8F8,
    };


    /**
     * Of entries 1 to 9 only index 7 differs; both light palettes use the same values.
     */
    static final int TOOLBAR_COLORS[] = {
            0x00000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFFFFFFFF,
            0xFF000000,
            0xFF000000,
    };

    /**
     * Alpha bytes of 0x50 for entries 1 to 3 and 0x66 for entries 4 to 9 leave these backgrounds
     * partly see-through.
     */
    static final int MENU_BACKGROUND_COLORS[] = {
            0x00000000,
            0x50FF0000,
            0x50FF7F00,
            0x50FFFF00,
            0x66428463,
            0x66185AB5,
            0x668B00FF,
            0x66444444,
            0x66888888,
            0x66CCCCCC,
    };


    /**
     * Full-alpha note colours; entries 1, 2, 4, 5 and 6 share their RGB part with
     * SECONDARY_TEXT_COLORS, which gives them alpha 0xBB.
     */
    static final int NOTE_BACKGROUND_COLORS[] = {
            0x00000000,
            0xFFF32837,
            0xFFFFA200,
            0xFFFFFF00,
            0xFF2EB135,
            0xFF0070CF,
            0xFFBC34BA,
            0xFF000000,
            0xFF888888,
            0xFFFFFFFF,
    };


    static final int SECONDARY_TEXT_COLORS[] = {
            0x00000000,
            0xBBF32837,
            0xBBFFA200,
            0xBBFFD400,
            0xBB2EB135,
            0xBB0070CF,
            0xBBBC34BA,
            0xBB333333,
            0xBB777777,
            0xBBCCCCCC,
    };

    /**
     * No entry here is 0, and only index 9 differs from the rest. getPaletteColor reads this
     * table, and through it so does ThemePalette.getDisplayColor.
     */
    static final int STATUS_COLORS[] = {
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFF000000,
    };

    static final int WIDGET_COLORS[] = {
            0x00000000,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFFCCCCCC,
    };

    /**
     * Entries 1 to 9 share one colour at alpha 0xAA.
     */
    static final int SHADOW_COLORS[] = {
            0x00000000,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
            0xAACCCCCC,
    };

    /**
     * Indexes 5 and 7 differ from the other non-zero entries; the light tables differ only at 7.
     */
    static final int DIVIDER_COLORS[] = {
            0x00000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFF000000,
            0xFFFFFFFF,
            0xFF000000,
            0xFFFFFFFF,
            0xFF000000,
            0xFF000000,
    };

    /**
     * 25 slots, each a role rather than a note colour: the base class reads 8 and 13 to 18, and
     * the icon cache reads 11 and 22. The 15 marker sits on the slot read by getTitleColor.
     */
    static final int TEXT_PRIMARY_COLORS[] = {
            0xFF808080,
            0xFFFFFFFF,
            0x33FFFFFF,
            0xFF444444,
            0xFFBBBBBB,
            0xFF212021,
            0xFF2C2C2C,
            0xFF222222,
            0xFFBBBBBB,
            0xFF000000,
            0xFF333333,
            0xFFFFFFFF,
            0xFFDDDDDD,
            0xAA0078D7,
            0xAAFF4400,
            0xFFFFFFFF, //15
            0x50FFFFFF,
            0xFFFFFFFF,
            0xFF80CBC4,
            0xFFFFFFFF,
            0xFF000000,
            0xFFFF0000,
            0xFFBBBBBB,
            0xFF262626,
            0xFF000000,
    };

    /**
     * Eleven entries, so index 10 is valid here but not in the ten-entry tables.
     */
    static final int HINT_COLORS[] = {
            0xFF383838,
            0xFF444444,
            0xFF707070,
            0xFFCCCCCC,
            0xFFCCCCCC,
            0xFF006E96,
            0xFFB8514D,
            0xFF222222,
            0xFF000000,
            0xFF000000,
            0xFF000000,
    };


    /**
     * Seven entries, valid indexes 0 to 6; the icon cache reads index 6. The values are identical
     * in all three palettes.
     */
    static final int ALPHA_COLORS[] = {
            0xFF343333,
            0xFFAAAAAA,
            0xFFBBBBBB,
            0xFF999999,
            0xFFFFFFFF,
            0x44000000, // Translucent
            0xFFFFFFFF,
    };

    public DarkThemePalette(Context context) {
        super(context);
    }

    @Override
    public int getIconTintColor(int backgroundColor) {
        return ICON_TINT_COLORS[backgroundColor];
    }

    @Override
    public int getNoteBackgroundColor(int backgroundColor) {
        return NOTE_BACKGROUND_COLORS[backgroundColor];
    }

    @Override
    public int getDividerColor(int backgroundColor) {
        return DIVIDER_COLORS[backgroundColor];
    }


    @Override
    public int getMenuBackgroundColor(int backgroundColor) {
        return MENU_BACKGROUND_COLORS[backgroundColor];
    }

    @Override
    public int getWidgetColor(int backgroundColor) {
        return WIDGET_COLORS[backgroundColor];
    }

    @Override
    public int getTextPrimaryColor(int backgroundColor) {
        // The argument is a role slot from 0 to 24, not a note colour.
        return TEXT_PRIMARY_COLORS[backgroundColor];
    }


    @Override
    public int getSecondaryTextColor(int backgroundColor) {
        return SECONDARY_TEXT_COLORS[backgroundColor];
    }

    @Override
    public int getHintColor(int backgroundColor) {
        return HINT_COLORS[backgroundColor];
    }

    @Override
    public int getShadowColor(int backgroundColor) {
        return SHADOW_COLORS[backgroundColor];
    }

    @Override
    public int getAlphaColor(int backgroundColor) {
        // Valid indexes are 0 to 6.
        return ALPHA_COLORS[backgroundColor];
    }

    @Override
    public int getSeparatorColor(int backgroundColor) {
        return SEPARATOR_COLORS[backgroundColor];
    }

    @Override
    public int getToolbarColor(int backgroundColor) {
        return TOOLBAR_COLORS[backgroundColor];
    }

    @Override
    public int getPanelColor(int backgroundColor) {
        return PANEL_COLORS[backgroundColor];
    }

    @Override
    public int getPaletteColor(int backgroundColor) {
        // Reads the status table, which the base getDisplayColor also returns.
        return DarkThemePalette.STATUS_COLORS[backgroundColor];
    }

    @Override
    public boolean isLightTheme() {
        // Makes ActivityThemeHelper pick the dark activity styles and IconDrawableCache its dark
        // icon colour.
        return false;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.logo_grayscale_dark;
    }
}
