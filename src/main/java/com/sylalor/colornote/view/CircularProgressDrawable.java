package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;

/**
 * Draws an indeterminate progress indicator: a translucent track with two bars sweeping from left
 * to right, changing color each cycle.
 */
public class CircularProgressDrawable extends Drawable implements
        Animatable {

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private static final Interpolator FIRST_HALF_INTERPOLATOR = new FirstHalfInterpolator();
    private static final Interpolator SECOND_HALF_INTERPOLATOR = new SecondHalfInterpolator();

    private double width;
    private double height;

    private final ArrayList<Animation> animations;
    private final RingRenderer renderer;
    private Animation animation;
    private View view;
    private final int[] colors = {
            Color.GRAY
    };

    private Resources resources;
    private final Drawable.Callback callback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable d) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable d, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable d, Runnable what) {
            unscheduleSelf(what);
        }
    };

    /**
     * Runs over the first two thirds of the cycle. For example, input 0.5 maps to 0.75, and any
     * input of 2/3 or more maps to 1.
     */
    private static class FirstHalfInterpolator extends AccelerateDecelerateInterpolator {
        @Override
        public float getInterpolation(float input) {
            return super.getInterpolation(Math.min(1.0f, input * 3.0f / 2.0f));
        }
    }

    /**
     * Holds at 0 for the first half, then covers the second half at double speed. For example,
     * input 0.75 maps to 0.5.
     */
    private static class SecondHalfInterpolator extends AccelerateDecelerateInterpolator {
        @Override
        public float getInterpolation(float input) {
            return super.getInterpolation(Math.max(0.0f, (input - 0.5f) * 2.0f));
        }
    }

    /**
     * At density 2 the intrinsic size is 640 by 20 px.
     */
    private void initSizes() {
        float scale = resources.getDisplayMetrics().density;
        width = 320 * scale;
        height = 10 * scale;

        renderer.setColorIndex(0);
    }

    /**
     * @param context the context
     * @param view the view that runs the animation
     */
    public CircularProgressDrawable(
            Context context, View view) {
        this.view = view;
        this.resources = context.getResources();

        renderer = new RingRenderer(
                callback);
        renderer.setColors(this.colors);

        initSizes();
        // setupAnimation needs renderer already built, because the animation captures it.
        setupAnimation();

        // This list is never filled here, so isRunning returns false while the view animation
        // runs.
        animations = new ArrayList<Animation>();

    }

    public void setAlphaScale(float scale) {
        renderer.setOpacity(scale);
    }
    /**
     * Set the colors the progress ring alternates between.
     *
     * <p> Any existing colors will be replaced.
     *
     * @param colors the colors to set, in the form of a hexadecimal
     *        integer, e.g. 0xff000000 for black.
     */
    public void setColors(int... colors) {
        renderer.setColors(colors);
        renderer.setColorIndex(0);
    }

    private static class RingRenderer {
        private final RectF bounds = new RectF();
        private final Paint paint = new Paint();

        private float alpha;
        private int colorIndex;
        private int[] colors;
        private float startPosition = 0.0f;
        private float endPosition = 0.0f;
        private float startLength = 0.0f;
        private float endLength = 0.0f;

        private final Drawable.Callback callback;

        /**
         * The RingRenderer makes use of a {@link Drawable.Callback} to broadcast updates or
         * redraw requests to a view.
         *
         * @param callback allows the ring to update when necessary
         */
        public RingRenderer(Drawable.Callback callback) {
            this.callback = callback;

            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws a filled-in rectangle.
         *
         * @param canvas the canvas upon which the rectangle should be drawn
         * @param bounds the computed bounds of the progress ring
         * @param position position of the bar (between 0 and 1.0)
         * @param length length of the bar, relative to the bounds width
         */
        private void drawRing(Canvas canvas, Rect bounds,
                float position, float length) {

            RectF ringBounds = this.bounds;

            // Bar width is length times the bounds width, and the bar moves from fully off the
            // left edge at position 0 to fully off the right at position 1. For example, with
            // width 100 and length 0.5: position 0 gives x -50 to 0, position 1 gives 100 to 150.
            float insetWidth = length * (float) bounds.width();
            float startX = (float) bounds.left - insetWidth
                    + position * ((float) bounds.width() + insetWidth);
            float endX = startX + insetWidth;

            ringBounds.set(startX, bounds.top, endX, bounds.bottom);

            paint.setColor(colors[colorIndex]);
            canvas.drawRect(ringBounds, paint);
        }

        /**
         * Warns the owning drawable that it needs to be redrawn.
         */
        private void invalidateSelf() {
            callback.invalidateDrawable(null);
        }

        /**
         * Draws the progress ring into a given canvas.
         *
         * <p> This method will draw directly onto the canvas through the specified bounds. The
         * position and size of the ring are computed to fill the specified bounds.
         *
         * @param canvas the canvas upon which the ring should be drawn
         * @param bounds the bounds of the progress ring in the specified canvas
         */
        public void draw(Canvas canvas, Rect bounds) {
            // The track is filled with the current color at alpha scale times 255, then alpha is
            // reset to full for the bars.
            paint.setAlpha((int) (alpha * 255f));
            canvas.drawRect(bounds, paint);
            paint.setAlpha(255);
            drawRing(canvas, bounds, startPosition, startLength);
            drawRing(canvas, bounds, endPosition, endLength);
        }

        /**
         * Advances to the next color.
         */
        public void nextColor() {
            // An empty colors array would throw ArithmeticException here (modulo by zero).
            colorIndex = (colorIndex + 1) % (colors.length);
        }

        /**
         * Any nonzero position means an animation is under way. start uses this to ignore repeated
         * calls.
         */
        public boolean hasOffset() {
            return (startPosition != 0 || endPosition != 0);
        }

        /**
         * Resets the ring to its original position.
         */
        public void resetPositions() {
            setPositions(0.0f, 0.0f);
            setLengths(0.0f, 0.0f);
        }

        public void setOpacity(float opacity) {
            alpha = opacity;
        }

        /**
         * Sets the lengths of the ring.
         *
         * @param startLength length of ring where it begins its offset
         * @param endLength length of ring where it ends its offset
         */
        public void setLengths(float startLength, float endLength) {
            this.startLength = startLength;
            this.endLength = endLength;

            invalidateSelf();
        }

        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);

            invalidateSelf();
        }

        /**
         * Sets the current color of the ring.
         *
         * @param index index into the color array
         */
        public void setColorIndex(int index) {
            colorIndex = index;
        }

        /**
         * Set the colors the progress ring alternates between.
         *
         * <p> Any existing colors will be replaced.
         *
         * @param colors array of integers describing the colors to be used for the progress ring
         */
        public void setColors(int[] colors) {
            this.colors = colors;
            setColorIndex(0);
        }

        /**
         * Sets the positions of the ring.
         *
         * @param startPosition position of ring where it begins its offset (between 0 and 1.0)
         * @param endPosition position of ring where it ends its offset (between 0 and 1.0)
         */
        public void setPositions(float startPosition, float endPosition) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;

            invalidateSelf();
        }
    }

    private void setupAnimation() {
        final RingRenderer ring = this.renderer;

        Animation animator = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {

                float position = FIRST_HALF_INTERPOLATOR.getInterpolation(interpolatedTime);
                float distance = SECOND_HALF_INTERPOLATOR.getInterpolation(interpolatedTime);

                // The first bar grows from 0.5 to 1.5 of the width while the second shrinks from
                // 0.8 to 0.4.
                float startLength = 0.5f
                        + FIRST_HALF_INTERPOLATOR.getInterpolation(interpolatedTime) * 1.0f;
                float endLength = 0.8f - SECOND_HALF_INTERPOLATOR.getInterpolation(interpolatedTime) * 0.4f;

                ring.setPositions(position, distance);
                ring.setLengths(startLength, endLength);
            }
        };
        animator.setRepeatCount(Animation.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(LINEAR_INTERPOLATOR);
        // Each cycle lasts 1333 ms and restarts forever, with the color advancing on every repeat.
        animator.setDuration(1333);

        animator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
                ring.nextColor();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        this.animation = animator;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Save and restore keep any canvas state changes from leaking to the caller.
        int saveCount = canvas.save();

        renderer.draw(canvas, bounds);

        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        ArrayList<Animation> animations = this.animations;

        int n = animations.size();

        for (int i = 0; i < n; ++i) {
            Animation animation = animations.get(i);

            if (animation.hasStarted() && !animation.hasEnded()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        // Empty implementation.
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        renderer.setColorFilter(filter);
    }

    @Override
    public void start() {
        // If the bars are already offset, the animation is taken as running and is not restarted.
        if (renderer.hasOffset()) {
            return;
        }

        animation.reset();
        renderer.setColorIndex(0);
        renderer.resetPositions();
        // The animation runs on the host view, so its transformations only advance while that view
        // is drawn.
        view.startAnimation(animation);

    }

    @Override
    public void stop() {
        view.clearAnimation();
        renderer.setColorIndex(0);
        renderer.resetPositions();
    }
}
