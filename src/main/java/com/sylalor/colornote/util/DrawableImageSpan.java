/*
 * An image span that keeps a weak cache of its drawable and draws it shifted vertically against
 * the text's font metrics. getSize copies the paint's font metrics into the line metrics and
 * reports the drawable's right bound as the span width; draw then places the same cached drawable
 * inside that space.
 */
package com.sylalor.colornote.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class DrawableImageSpan extends ImageSpan {
    private WeakReference<Drawable> drawableRef = null;

    public DrawableImageSpan(Drawable drawable) {
        super(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    /**
     * Reuses the drawable while the weak reference still holds it; once it has been collected,
     * getDrawable() is called again and the reference is replaced.
     */
    private Drawable cachedDrawable() {
        Drawable d = null;
        if (drawableRef != null) {
            d = drawableRef.get();
        }
        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<Drawable>(d);
        }
        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = cachedDrawable();
        canvas.save();
        // Offset from the line bottom plus half of what the image height leaves after the text
        // height. Example: bottom 100, bounds bottom 40, intrinsic height 50, ascent -30, descent
        // 10 gives 60 + (50 - 10 - 30) / 2 = 65.
        int transY = (bottom - b.getBounds().bottom) + (b.getIntrinsicHeight()
                - paint.getFontMetricsInt().descent + paint.getFontMetricsInt().ascent) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = cachedDrawable();
        Rect rect = d.getBounds();
        // fm is null when only the width is wanted; copying the paint's metrics keeps the image
        // from enlarging the line.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        // The right edge of the bounds serves as the width, counted from x where draw translates
        // to.
        return rect.right;
    }
}
