package com.sylalor.colornote.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Theme and dialog helpers for views and activities.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /** The colour a theme attribute of the context's theme resolves to; 0 when it is not set. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }
}
