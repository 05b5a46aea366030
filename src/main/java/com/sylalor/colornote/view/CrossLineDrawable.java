/*
 * Wraps another Drawable and draws one diagonal line over it, from the top-right to the
 * bottom-left of the bounds. Intrinsic size, alpha, color filter, opacity and bounds are forwarded
 * to the wrapped drawable. The line is styled only by linePaint, which takes the color and stroke
 * width given to the constructor.
 */
package com.sylalor.colornote.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CrossLineDrawable extends Drawable {

    Drawable wrapped;
    Paint linePaint;

    public CrossLineDrawable(Drawable wrapped, int color, float width) {
        this.wrapped = wrapped;
        linePaint = new Paint();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(width);
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        wrapped.draw(canvas);
        // Drawn after the wrapped image so the line lies on top. For bounds of 48x48 the line runs
        // from (48,0) to (0,48).
        canvas.drawLine(getBounds().width(), 0,
                0, getBounds().height(), linePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        wrapped.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bound) {
        // Without passing the bounds on, the wrapped drawable would keep its own bounds, which
        // start out empty, and draw nothing visible.
        wrapped.setBounds(bound);
    }

}
