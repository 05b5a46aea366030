/*
 * Colour tables for the default light theme, read by index the same way as the other palettes.
 * Each colour getter returns the array slot named by its argument with no clamping, so per-note
 * lookups accept 0 to 9, text-primary 0 to 24, hint 0 to 10 and alpha 0 to 6. isLightTheme returns
 * true, so the base constructor loads the light highlight colour and the helpers choose light
 * styles and icon colours.
 */
package com.sylalor.colornote.theme;

import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class LightThemePalette extends ThemePalette {

    /**
     * Index 0 is 0 (transparent); entries 1 to 9 are the opaque note colours.
     */
    static final int NOTE_BACKGROUND_COLORS[] = {
            0x00000000,
            0xFFE54345,
            0xFFFFA200,
            0xFFFFE000,
            0xFF6FC230,
            0xFF0070CF,
            0xFF7B35BD,
            0xFF000000,
            0xFF888888,
            0xFFFFFFFF,
    };
    /**
     * Unlike most tables here, index 0 is a visible colour.
     */
    static final int PANEL_COLORS[] = {
            0xFFF5F5F5,
            0xFFF67580,
            0xFFFFA854,
            0xFFF5DA66,
            0xFF96D468,
            0xFF84A5FF,
            0xFFB487DE,
            0xFF333333,
            0xFFCCCCCC,
            0xFFF0F0F0,
    };


    /**
     * Index 0 is 0; entries 7 and 9 match the alternative light palette and the rest differ.
     */
    static final int ICON_TINT_COLORS[] = {
            0x00000000,
            0xFFFFE7E9,
            0xFFFFEBD7,
            0xFFFFF8BB,
            0xFFE6F8DB,
            0xFFE8E8FF,
            0xFFF0E0FF,
            0xFFCCCCCC,
            0xFFEEEEEE,
            0xFFFFFFFF,
    };

    /**
     * Entries 1 to 8 repeat NOTE_BACKGROUND_COLORS exactly; only index 9 differs.
     */
    static final int SECONDARY_TEXT_COLORS[] = {
            0x00000000,
            0xFFE54345,
            0xFFFFA200,
            0xFFFFE000,
            0xFF6FC230,
            0xFF0070CF,
            0xFF7B35BD,
            0xFF000000,
            0xFF888888,
            0xFFE8E8E8,
    };

    /**
     * Matches PANEL_COLORS except at index 0, which is 0 here, and at index 3.
     */
    static final int MENU_BACKGROUND_COLORS[] = {
            0x00000000,
            0xFFF67580,
            0xFFFFA854,
            0xFFECD200,
            0xFF96D468,
            0xFF84A5FF,
            0xFFB487DE,
            0xFF333333,
            0xFFCCCCCC,
            0xFFF0F0F0,
    };

    /**
     * Same values in all three palettes.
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
     * Same values in all three palettes; only index 7 differs among entries 1 to 9.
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
     * Only index 7 differs from the others, whereas in the dark palette the odd one out is index
     * 9. getPaletteColor and the base getDisplayColor read this table.
     */
    static final int STATUS_COLORS[] = {
            0xFF000000,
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
     * All nine non-zero entries share one value.
     */
    static final int WIDGET_COLORS[] = {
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
     * Entries 1 to 9 share one colour at alpha 0xAA.
     */
    static final int SHADOW_COLORS[] = {
            0x00000000,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
            0xAA383838,
    };

    /**
     * Only index 7 differs among entries 1 to 9.
     */
    static final int DIVIDER_COLORS[] = {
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
     * 25 role-indexed slots, identical to the alternative light palette's table. The base class
     * maps 15 to titles, 16 to subtitles, 14 to borders, 13 to disabled, 8 to placeholder, 17 to
     * active and 18 to selected.
     */
    static final int TEXT_PRIMARY_COLORS[] = {
            0xFF606060,
            0xFF000000,
            0x33000000,
            0xFFF2F2F2,
            0xFF444444,
            0xFFE7E7E7,
            0xFFF8F8F8,
            0xFFE4E4E4,
            0xFF444444,
            0xFFA0A0A0,
            0xFFAAAAAA,
            0xFF000000,
            0xFF000000,
            0xAA0078D7,
            0xAAFF4400,
            0xFF000000, // 15
            0x50000000,
            0xDE000000,
            0xFF009688,
            0xFF323232,
            0xFFFFFFFF,
            0xFFFFFF00,
            0xFF444444,
            0xFFE4E4E4,
            0xFFA0A0A0,
    };

    /**
     * Eleven role-indexed entries, the same as in the alternative light palette.
     */
    static final int HINT_COLORS[] = {
            0xFFCCCCCC,
            0xFF444444,
            0xFFA0A0A0,
            0xFF404040,
            0xFF404040,
            0xFF006E96,
            0xFFB8514D,
            0xFFEFEFEF,
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFFFFFF,
    };

    /**
     * Seven entries; index 5 is the translucent one, and the icon cache reads index 6.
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

    public LightThemePalette(Context context) {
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
        return LightThemePalette.STATUS_COLORS[backgroundColor];
    }

    @Override
    public boolean isLightTheme() {
        // Read by the ThemePalette constructor before this object's own fields are set, so it has
        // to stay a constant answer.
        return true;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.logo_grayscale_light;
    }

}
