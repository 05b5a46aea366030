/*
 * Wraps a drawable and ignores null color filters and null tint lists, so calls meant to clear
 * them leave the wrapped drawable's current filter and tint in place.
 */
package com.sylalor.colornote.view;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

class TintGuardDrawable extends androidx.appcompat.graphics.drawable.DrawableWrapperCompat {

    public TintGuardDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (colorFilter == null)
            return;
        super.setColorFilter(colorFilter);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        if (tint == null)
            return;
        super.setTintList(tint);
    }
}
