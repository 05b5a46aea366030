/*
 * Base type for the colour palettes. Subclasses supply per-index colour tables through the
 * abstract getters. The concrete methods here map fixed slots of the text-primary table to named
 * roles, and derive pressed and blended colours from a highlight colour chosen once at
 * construction.
 */
package com.sylalor.colornote.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.ColorUtils;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public abstract class ThemePalette {

    private int highlightColor;

    ThemePalette(Context context) {
        // isLightTheme runs here, before any subclass fields are set, so overrides must not depend
        // on instance state; the shown subclasses return constants.
        if (isLightTheme()) {
            highlightColor = ContextCompat.getColor(context, R.color.control_highlight_light);
        } else {
            highlightColor = ContextCompat.getColor(context, R.color.control_highlight_dark);
        }
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    /**
     * Slots 8 and 13 to 18 index the 25-entry text-primary tables of the subclasses.
     */
    public int getTitleColor() {return getTextPrimaryColor(15);}
    public int getSubtitleColor() {return getTextPrimaryColor(16);}

    public int getBorderColor() {return getTextPrimaryColor(14);}
    public int getDisabledColor() {return getTextPrimaryColor(13);}
    public int getPressedColor() {
        int highlightColor = getHighlightColor();
        int alpha = Color.alpha(highlightColor);
        // Keeps a fifth of the highlight alpha using integer division and leaves the RGB part
        // unchanged; for example, alpha 128 gives 256/10 = 25.
        return ColorUtils.setAlphaComponent(highlightColor, (alpha * 2)/10);

    }
    public int getBlendedColor(int blendColor) {
        // Draws the pressed colour as foreground over blendColor as background.
        return ColorUtils.compositeColors(getPressedColor(), blendColor);
    }
    public int getPlaceholderColor() {return getTextPrimaryColor(8);}
    public int getSelectedColor() {return getTextPrimaryColor(18);}
    public int getActiveColor() {return getTextPrimaryColor(17);}

    public int getDisplayColor(int backgroundColor) {
        // Returns the subclass's status table entry, so backgroundColor must be 0 to 9 for the
        // shown palettes.
        return getPaletteColor(backgroundColor);
    }

    public abstract boolean isLightTheme();

    public abstract int getIconTintColor(int backgroundColor);
    public abstract int getNoteBackgroundColor(int backgroundColor);
    public abstract int getDividerColor(int backgroundColor);
    public abstract int getMenuBackgroundColor(int backgroundColor);
    public abstract int getWidgetColor(int backgroundColor);
    public abstract int getTextPrimaryColor(int backgroundColor);
    public abstract int getSecondaryTextColor(int backgroundColor);
    public abstract int getLogoResId();
    public abstract int getHintColor(int backgroundColor);
    public abstract int getShadowColor(int backgroundColor);
    public abstract int getAlphaColor(int backgroundColor);
    public abstract int getSeparatorColor(int backgroundColor);
    public abstract int getToolbarColor(int backgroundColor);
    public abstract int getPanelColor(int backgroundColor);
    public abstract int getPaletteColor(int backgroundColor);
}
