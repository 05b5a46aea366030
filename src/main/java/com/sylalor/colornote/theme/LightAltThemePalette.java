/*
 * Colour tables for the alternative light theme. Each colour getter returns the entry of one
 * static array at its argument. Note-colour lookups take 0 to 9, and the role-indexed
 * text-primary, hint and alpha tables take 0 to 24, 0 to 10 and 0 to 6; any other index throws.
 * Only the note background, panel, icon tint, secondary text and menu tables differ from the
 * default light palette, and the rest hold the same values.
 */
package com.sylalor.colornote.theme;

import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class LightAltThemePalette extends ThemePalette {
    /**
     * Index 0 stays 0 (transparent), as in the other note background tables.
     */
    static final int LIGHT_ALT_NOTE_BACKGROUND_COLORS[] = {
            0x00000000,
            0xFFFF8080,
            0xFFFFAC59,
            0xFFFFDF6D,
            0xFF68B031,
            0xFF6793FF,
            0xFF8374FF,
            0xFF333333,
            0xFF999999,
            0xFFF0F0F0,
    };

    /**
     * Index 0 is a visible colour rather than 0, so menu lookups at index 0 return it too.
     */
    static final int LIGHT_ALT_PANEL_COLORS[] = {
            0xFFF5F5F5,
            0xFFF4A6A6,
            0xFFF0B87F,
            0xFFF8DD78,
            0xFFABD58B,
            0xFF9FB2E1,
            0xFFB4AFDF,
            0xFF333333,
            0xFFBBBBBB,
            0xFFF0F0F0,
    };

    /**
     * Index 0 is 0; the other nine are all full-alpha.
     */
    static final int LIGHT_ALT_ICON_TINT_COLORS[] = {
            0x00000000,
            0xFFFCEAEA,
            0xFFFCEFE1,
            0xFFFDF7DC,
            0xFFECF5E4,
            0xFFE9EDF8,
            0xFFEEECF8,
            0xFFCCCCCC,
            0xFFF0F0F0,
            0xFFFFFFFF,
    };

    /**
     * Every entry from 1 to 9 has full alpha, unlike the dark table's 0xBB alpha.
     */
    static final int LIGHT_ALT_SECONDARY_TEXT_COLORS[] = {
            0x00000000,
            0xFFFF9B9B,
            0xFFFFB870,
            0xFFFFE481,
            0xFF8BC361,
            0xFF81A5FF,
            0xFF9B8FFF,
            0xFF333333,
            0xFF999999,
            0xFFF0F0F0,
    };

    /**
     * Refers to the panel array itself, not a copy, so getMenuBackgroundColor and getPanelColor
     * always agree, and writing to one changes the other.
     */
    static final int LIGHT_ALT_MENU_BACKGROUND_COLORS[] = LIGHT_ALT_PANEL_COLORS;

    /**
     * Identical across all three palettes.
     */
    static final int LIGHT_ALT_SEPARATOR_COLORS[] = {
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
     * Only index 7 stands apart among entries 1 to 9.
     */
    static final int LIGHT_ALT_TOOLBAR_COLORS[] = {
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
     * Starts at a visible colour, and only index 7 differs. getPaletteColor returns it, and so
     * does the base getDisplayColor.
     */
    static final int LIGHT_ALT_STATUS_COLORS[] = {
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
     * Entries 1 to 9 share one value.
     */
    static final int LIGHT_ALT_WIDGET_COLORS[] = {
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
    static final int LIGHT_ALT_SHADOW_COLORS[] = {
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
     * Only index 7 differs among 1 to 9; the dark table differs at 5 as well.
     */
    static final int LIGHT_ALT_DIVIDER_COLORS[] = {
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
     * 25 role slots. The 15 marker sits on the title slot read by getTitleColor, and the icon
     * cache reads slots 11 and 22.
     */
    static final int LIGHT_ALT_TEXT_PRIMARY_COLORS[] = {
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
     * Eleven role-indexed entries; index 10 exists only in the hint tables.
     */
    static final int LIGHT_ALT_HINT_COLORS[] = {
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
     * Seven entries; the icon cache's divider icons read index 6.
     */
    static final int LIGHT_ALT_ALPHA_COLORS[] = {
            0xFF343333,
            0xFFAAAAAA,
            0xFFBBBBBB,
            0xFF999999,
            0xFFFFFFFF,
            0x44000000, // Translucent
            0xFFFFFFFF,
    };

    public LightAltThemePalette(Context context) {
        super(context);
    }

    @Override
    public int getIconTintColor(int backgroundColor) {
        return LIGHT_ALT_ICON_TINT_COLORS[backgroundColor];
    }

    @Override
    public int getNoteBackgroundColor(int backgroundColor) {
        return LIGHT_ALT_NOTE_BACKGROUND_COLORS[backgroundColor];
    }

    @Override
    public int getDividerColor(int backgroundColor) {
        return LIGHT_ALT_DIVIDER_COLORS[backgroundColor];
    }


    @Override
    public int getMenuBackgroundColor(int backgroundColor) {
        // Returns the same value as getPanelColor for every index, including 0.
        return LIGHT_ALT_MENU_BACKGROUND_COLORS[backgroundColor];
    }

    @Override
    public int getWidgetColor(int backgroundColor) {
        return LIGHT_ALT_WIDGET_COLORS[backgroundColor];
    }

    @Override
    public int getTextPrimaryColor(int backgroundColor) {
        // The argument is a role slot from 0 to 24, not a note colour.
        return LIGHT_ALT_TEXT_PRIMARY_COLORS[backgroundColor];
    }


    @Override
    public int getSecondaryTextColor(int backgroundColor) {
        return LIGHT_ALT_SECONDARY_TEXT_COLORS[backgroundColor];
    }

    @Override
    public int getHintColor(int backgroundColor) {
        return LIGHT_ALT_HINT_COLORS[backgroundColor];
    }

    @Override
    public int getShadowColor(int backgroundColor) {
        return LIGHT_ALT_SHADOW_COLORS[backgroundColor];
    }

    @Override
    public int getAlphaColor(int backgroundColor) {
        return LIGHT_ALT_ALPHA_COLORS[backgroundColor];
    }

    @Override
    public int getSeparatorColor(int backgroundColor) {
        return LIGHT_ALT_SEPARATOR_COLORS[backgroundColor];
    }

    @Override
    public int getToolbarColor(int backgroundColor) {
        return LIGHT_ALT_TOOLBAR_COLORS[backgroundColor];
    }

    @Override
    public int getPanelColor(int backgroundColor) {
        return LIGHT_ALT_PANEL_COLORS[backgroundColor];
    }

    @Override
    public int getPaletteColor(int backgroundColor) {
        // Reads the status table, which the base getDisplayColor also returns.
        return LightAltThemePalette.LIGHT_ALT_STATUS_COLORS[backgroundColor];
    }

    @Override
    public boolean isLightTheme() {
        // Read in the base constructor to load the light highlight colour.
        return true;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.logo_grayscale_light;
    }

}
