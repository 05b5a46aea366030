/*
 * A text view, built on AppCompatTextView, that is inflated under a device-default light or dark
 * theme chosen from the app palette when ThemeUtils.useDeviceDefaultTheme is on. In that case the
 * constructor checks the layout attributes. If no background is given, it applies the theme's edit
 * text background and re-applies the layout paddings. If no typeface is given, it switches to the
 * default typeface while keeping the current style. wrapWithTheme is static because its result
 * must be passed to the superclass constructor before the instance exists.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.core.view.ViewCompat;

import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.util.DialogFactory;

public class ThemedEditText extends androidx.appcompat.widget.AppCompatTextView {
    public ThemedEditText(Context context, AttributeSet attrs) {
        super(wrapWithTheme(context), attrs);
        if (ThemeUtils.useDeviceDefaultTheme() && isThemeActive(context)) {
            // Read with no default style or style resource, from the context passed in rather than
            // the wrapped one.
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    new int[] {
                            android.R.attr.background,
                    },
                    0, 0);
            boolean background = attributes.hasValue(0);
            attributes.recycle();
            if (!background) {
                applyLegacyPadding(context, attrs);
            }

            attributes = context.obtainStyledAttributes(attrs,
                    new int[] {
                            android.R.attr.typeface,
                    },
                    0, 0);
            boolean typeface = attributes.hasValue(0);
            attributes.recycle();

            if (!typeface) {
                // Keeps the bold or italic style of the current typeface, or 0 (normal) when there
                // is none.
                int typefaceStyle = 0;
                if (getTypeface() != null) {
                    typefaceStyle = getTypeface().getStyle();
                }
                setTypeface(Typeface.DEFAULT, typefaceStyle);
            }

        }
    }

    static Context wrapWithTheme(Context context) {
        if (isThemeActive(context)) {
            if (ThemeManager.getPalette(context).isLightTheme()) {
                return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
            } else {
                return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
            }
        }
        return context;
    }

    /**
     * Depends only on the ThemeUtils flag; the context is not consulted.
     */
    static boolean isThemeActive(Context context) {
        return ThemeUtils.useDeviceDefaultTheme();
    }

    // Sets the themed edit text background and re-applies the paddings given in the layout
    void applyLegacyPadding(Context context, AttributeSet attrs) {
        int[] mAndroidPaddings = new int[] {
                android.R.attr.padding,
                android.R.attr.paddingLeft,
                android.R.attr.paddingTop,
                android.R.attr.paddingRight,
                android.R.attr.paddingBottom,
                android.R.attr.paddingStart,
                android.R.attr.paddingEnd,

        };

        TypedArray attributes = context.obtainStyledAttributes(attrs, mAndroidPaddings, 0, 0);

        // Setting a background drawable replaces the view's paddings with the drawable's own
        // padding, so the layout values are read back below.
        setBackgroundDrawable(DialogFactory.getAttrDrawable(context, android.R.attr.editTextBackground));

        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();
        int startPadding = ViewCompat.getPaddingStart(this);
        int endPadding = ViewCompat.getPaddingEnd(this);

        for (int i = 0; i < attributes.getIndexCount(); ++i) {
            int attr = attributes.getIndex(i);
            // -1 is returned for an entry that cannot be resolved as a dimension.
            int value = attributes.getDimensionPixelSize(attr, -1);
            // getIndex returns a position in mAndroidPaddings, so indexing the array maps it back
            // to the attribute id; for example, index 2 gives android.R.attr.paddingTop.
            switch (mAndroidPaddings[attr]) {
                case android.R.attr.padding:
                    // Sets all four sides; a side-specific entry handled in this loop then
                    // overrides only its own side.
                    topPadding = bottomPadding = leftPadding = rightPadding = value;
                    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                    break;
                case android.R.attr.paddingLeft:
                    leftPadding = value;
                    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                    break;
                case android.R.attr.paddingRight:
                    rightPadding = value;
                    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                    break;
                case android.R.attr.paddingTop:
                    topPadding = value;
                    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                    break;
                case android.R.attr.paddingBottom:
                    bottomPadding = value;
                    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                    break;
                case android.R.attr.paddingStart:
                    startPadding = value;
                    ViewCompat.setPaddingRelative(this, startPadding, topPadding, endPadding, bottomPadding);
                    break;
                case android.R.attr.paddingEnd:
                    endPadding = value;
                    ViewCompat.setPaddingRelative(this, startPadding, topPadding, endPadding, bottomPadding);
                    break;
            }
        }
        attributes.recycle();
    }
}
