/*
 * An EditText that, while ThemeUtils.useDeviceTheme() is on, builds itself on the platform's
 * device-default theme instead of the app theme. Light or dark is chosen by the isLight attribute,
 * with ThemeManager as the fallback. If the XML sets no background, it takes the device theme's
 * edit-text background and then reapplies the XML padding values. Without an XML typeface it uses
 * the default typeface with the current style. Paste becomes plain-text paste, or is followed by
 * clearing formatting, and context-menu errors are reported and swallowed.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class DeviceThemeEditText extends AppCompatEditText {

    public DeviceThemeEditText(Context context, AttributeSet attrs) {
        // The theme wrapper must come from a static method, since it has to exist before the
        // superclass constructor runs.
        super(wrapWithDeviceTheme(context), attrs);

        if (ThemeUtils.useDeviceTheme() && isDeviceThemeAvailable(context)) {

            boolean hasBackground = false;
            // The attributes are read from the original context, and index 0 means only
            // android:background.
            TypedArray array = context.obtainStyledAttributes(attrs,
                    new int[] {
                            android.R.attr.background
                    }, 0, 0);
            hasBackground = array.hasValue(0);
            array.recycle();

            if (!hasBackground) {
                applyPaddingAttributes(context, attrs);
            }

            boolean hasTypeface = false;
            array = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.typeface
            }, 0, 0);
            hasTypeface = array.hasValue(0);
            array.recycle();
            // With no typeface in XML, the default typeface replaces the current one while its
            // bold or italic style is kept.
            if (!hasTypeface) {
                int style = Typeface.NORMAL;
                if (getTypeface() != null) {
                    style = getTypeface().getStyle();
                }
                setTypeface(Typeface.DEFAULT, style);
            }
        }
    }

    static boolean isDeviceThemeAvailable(Context context) {
        boolean result = false;
        if (ThemeUtils.useDeviceTheme()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the context unchanged when the device theme is off; otherwise it picks the light or
     * dark device-default theme.
     */
    static Context wrapWithDeviceTheme(Context context) {
        if (!isDeviceThemeAvailable(context)) {
            return context;
        }

        if (DialogFactory.getAttrBoolean(context, R.attr.isLight,
                ThemeManager.getInstance(context).isLight())) {
            return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
        }
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
    }

    void applyPaddingAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                new int[] {
                        android.R.attr.padding, android.R.attr.paddingLeft,
                        android.R.attr.paddingTop, android.R.attr.paddingRight,
                        android.R.attr.paddingBottom, android.R.attr.paddingStart,
                        android.R.attr.paddingEnd
                }, 0, 0);

        Drawable editTextBackground = DialogFactory.getAttrDrawable(context,
                android.R.attr.editTextBackground);
        // Setting the background takes on that drawable's padding, so the padding read below
        // starts from the new background's values.
        setBackgroundDrawable(editTextBackground);

        // top holds the left padding, left the top, bottom the right and right the bottom.
        // setPadding(top, left, bottom, right) therefore gets left, top, right and bottom in the
        // order it expects.
        int top = getPaddingLeft();
        int left = getPaddingTop();
        int bottom = getPaddingRight();
        int right = getPaddingBottom();
        int start = ViewCompat.getPaddingStart(this);
        int end = ViewCompat.getPaddingEnd(this);

        // getIndex yields a position in the requested attribute array (0 to 6), and the switch
        // works on those positions. For example, XML with only paddingTop="6dp" reaches case 2 and
        // changes only the top padding.
        for (int i = 0; i < array.getIndexCount(); i++) {
            int index = array.getIndex(i);

            // A -1 fallback applies when the attribute holds no dimension.
            int dimension = array.getDimensionPixelSize(index, -1);

            switch (array.getIndex(i)) {
                case 0:
                    setPadding(dimension, dimension, dimension, dimension);
                    top = left = bottom = right = dimension;
                    break;
                case 1:
                    setPadding(dimension, left, bottom, right);
                    top = dimension;
                    break;
                case 2:
                    setPadding(top, dimension, bottom, right);
                    left = dimension;
                    break;
                case 3:
                    setPadding(top, left, dimension, right);
                    bottom = dimension;
                    break;
                case 4:
                    setPadding(top, left, bottom, dimension);
                    right = dimension;
                    break;
                case 5:
                    // The relative setter receives start, top, end and bottom, drawn from the same
                    // local variables.
                    ViewCompat.setPaddingRelative(DeviceThemeEditText.this, dimension, left, end, right);
                    start = dimension;
                    break;
                case 6:
                    ViewCompat.setPaddingRelative(DeviceThemeEditText.this, start, left, dimension, right);
                    end = dimension;
                    break;
            }
        }
        // The TypedArray is recycled only after every index has been read.
        array.recycle();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            if (ThemeUtils.hasPasteAsPlainText() && id == android.R.id.paste) {
                // paste without formatting where the platform offers it
                id = android.R.id.pasteAsPlainText;
            }
            // When plain-text paste is available, the replaced id is the one passed to super.
            boolean consumed = super.onTextContextMenuItem(id);
            // Without plain-text paste, a normal paste runs first and then formatting is cleared
            // across the whole editable text.
            if (!ThemeUtils.hasPasteAsPlainText() && id == android.R.id.paste) {
                DialogFactory.clearFormatting(getText());
            }
            return consumed;
        } catch (RuntimeException e) {
            ReportBuilder builder = Reporter.create();
            builder.once();
            builder.error("onTextContextMenuItem error");
            builder.send();

            return false;
        }
    }
}
