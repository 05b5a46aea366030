/*
 * Draws one tutorial step as a full-size layer that dims the screen and cuts a transparent circle
 * or rounded rectangle over a target view, with a title, subtitle, indicator dots and skip or next
 * controls drawn above it. The nested Builder gathers options and build passes them to the
 * constructor, which inflates the layout and applies them once. showInDialog hosts the view in a
 * Dialog; a tap that starts and ends inside the hole, the next or start button, or Back in
 * back-key mode runs the step's click action once and fades the overlay out. Skipping reports to
 * TutorialManager, and every dismissal ends in remove, which detaches the view and frees its
 * drawing buffer.
 */
package com.sylalor.colornote.tutorial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.view.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

public class TutorialOverlay extends RelativeLayout {

    public interface DismissListener {
        /**
         * Called once during dismissal, before the view is removed.
         */
        void onDismiss();
    }

    /**
     * Holds one dot image per page in a horizontal container; create must run before select,
     * because it sets the context and the list that select reads.
     */
    static class IndicatorDots {
        Context context;
        LinearLayout container;
        int count;
        private List<ImageView> dots;

        /**
         * Appends count grey dots at their natural size; calling it again would add a second set
         * to the same container.
         */
        public void create(LinearLayout container, int count) {
            this.context = container.getContext();
            this.dots = new ArrayList<ImageView>();
            this.container = container;
            this.count = count;
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(this.context);
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.indicator_dot_grey));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                this.container.addView(imageView, params);
                this.dots.add(imageView);
            }
        }

        /**
         * Turns the dot at index num white and all others grey; a num outside 0..count-1, e.g. 3
         * with count 3, leaves every dot grey.
         */
        public void select(int num) {

            for (int i = 0; i < count; i++) {
                int resId = i == num ? R.drawable.indicator_dot_white : R.drawable.indicator_dot_grey;
                Drawable drawable = context.getResources().getDrawable(resId);
                dots.get(i).setImageDrawable(drawable);
            }
        }
    }

    /**
     * Every option starts as false, zero or null except animated; a zero background color or
     * corner radius later selects the overlay's defaults.
     */
    public static class Builder {
        private float cornerRadius;
        private String title;
        private String subtitle;
        private int backgroundColor;
        private Context context;
        private boolean animated = true;
        private boolean hideSkip;
        private boolean startIconStyle;
        private boolean startAltIconStyle;
        private boolean topTitle;
        private boolean bottomSubtitle;
        private DismissListener dismissListener;
        private OnClickListener clickListener;
        private boolean roundedTarget;
        private int offsetX;
        private int offsetY;
        private View target;
        private boolean touchThrough;
        private boolean backKeyTarget;
        private boolean descriptionHidden;

        public Builder(Context context) {
            super();
            this.context = context;
        }

        public Builder setSubtitleRes(int res) {
            this.subtitle = context.getResources().getString(res);
            return this;
        }

        public Builder setTitleRes(int res) {
            this.title = context.getResources().getString(res);
            return this;
        }

        public Builder setTarget(View view) {
            this.target = view;
            return this;
        }

        public Builder setRoundedTarget() {
            this.roundedTarget = true;
            return this;
        }

        public Builder setStartAltIcon() {
            this.startAltIconStyle = true;
            return this;
        }

        public Builder setStartIcon() {
            this.startIconStyle = true;
            return this;
        }

        public Builder setBottomSubtitle() {
            this.bottomSubtitle = true;
            return this;
        }

        public Builder setTopTitle() {
            this.topTitle = true;
            return this;
        }

        public TutorialOverlay build() {
            return new TutorialOverlay(this);
        }

        public Builder setNoAnimation() {
            this.animated = false;
            return this;
        }

        public Builder setHideSkip() {
            this.hideSkip = true;
            return this;
        }

        /**
         * Taken as dp and converted to pixels by the overlay; 0 keeps the 35 dp default.
         */
        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        /**
         * The overlay reads x as the number of indicator dots and y as the index of the
         * highlighted one; an x of 0 shows no dots.
         */
        public Builder setOffset(int x, int y) {
            this.offsetX = x;
            this.offsetY = y;
            return this;
        }

        /**
         * The listener runs at most once, on the first action that dismisses the step.
         */
        public Builder setClickListener(OnClickListener clickListener2) {
            this.clickListener = clickListener2;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * Over a text field that has the focus, the overlay's window leaves the focus there, so
         * what the user types reaches the field beneath.
         */
        public Builder setTouchThrough() {
            this.touchThrough = true;
            return this;
        }

        /** The step's action is the Back key: pressing it acts as the target's click. */
        public Builder setBackKeyTarget() {
            this.backKeyTarget = true;
            return this;
        }

        /** Shows the title alone, without the description line. */
        public Builder hideDescription() {
            this.descriptionHidden = true;
            return this;
        }
    }
    private ViewGroup overlayRoot;
    private Button skipButton;
    private ImageButton nextButton;

    private DismissListener dismissListener;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Bounds of the hole, refreshed on every draw; empty when the target is hidden.
     */
    private Rect targetRect;
    private View targetView;

    private Paint paint;

    /**
     * Circle center for the hole; it stays 0 in rounded mode, which keeps the circle from being
     * drawn.
     */
    private int centerX;
    private int centerY;

    private int backgroundColor;
    private Dialog dialog;
    private float cornerRadius;
    private boolean animated;
    /**
     * Cleared right after it runs, so the step's action fires at most once.
     */
    private View.OnClickListener pendingClickAction;
    private boolean roundedTarget;
    private boolean touchThrough;
    private boolean backKeyTarget;

    /**
     * Offscreen bitmap holding the dimmed layer with the hole erased.
     */
    private Bitmap buffer;

    /**
     * Set only when a press begins inside the hole, so a tap counts only if it starts and ends
     * there.
     */
    private boolean pressed;
    private View startContainer;
    private ImageButton startButton;
    private View startSkipButton;
    private ViewGroup bottomBar;

    private IndicatorDots indicator;
    private LinearLayout indicatorLayout;
    private int indicatorCount;
    private int indicatorPosition;

    /**
     * Shared by the next button and, in start-icon styles, the start button and the whole overlay
     * root.
     */
    private View.OnClickListener overlayClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View view) {
            onActionClicked(view);
        }
    };

    /**
     * Records the skip before fading out, so the stored status is 1000 even if the fade never
     * finishes.
     */
    private View.OnClickListener skipClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View view) {
            TutorialManager.getInstance().skip();
            dismiss(400);
        }
    };

    private TutorialOverlay(Builder builder) {
        this(builder, null, 0);
    }

    public TutorialOverlay(Builder builder, AttributeSet attrs, int defStyle) {
        super(builder.context, attrs, defStyle);

        LayoutInflater.from(getContext()).inflate(R.layout.tutorial_overlay, this);

        overlayRoot = (ViewGroup) findViewById(R.id.tutorial_overlay);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        titleView = (TextView) findViewById(R.id.textTitle);
        subtitleView = (TextView) findViewById(R.id.textSubtitle);

        startContainer = findViewById(R.id.start_container);
        startButton = (ImageButton) findViewById(R.id.btn_start);
        startSkipButton = findViewById(R.id.btn_start_skip);
        bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);

        indicator = new IndicatorDots();
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator);

        // The two offset values are reused as the dot count and the selected dot's index.
        indicatorCount = builder.offsetX;
        indicatorPosition = builder.offsetY;
        if (indicatorCount != 0) {
            indicator.create(indicatorLayout, indicatorCount);
            indicator.select(indicatorPosition);
        }

        if (builder.backgroundColor != 0) {
            backgroundColor = builder.backgroundColor;
        } else {
            // Black at alpha 0x99 (153 of 255, about 60%), so the screen stays faintly visible
            // around the hole.
            backgroundColor = 0x99000000;
        }

        animated = builder.animated;
        roundedTarget = builder.roundedTarget;
        cornerRadius = builder.cornerRadius;

        dismissListener = builder.dismissListener;
        pendingClickAction = builder.clickListener;

        if (cornerRadius == 0.0f) {
            cornerRadius = ViewUtils.dpToPx(builder.context, 35);
        } else {
            // The cast drops any fraction, e.g. a radius of 12.7 becomes 12 dp.
            cornerRadius = ViewUtils.dpToPx(builder.context, (int) cornerRadius);
        }

        targetView = builder.target;
        targetRect = new Rect();
        // Computed now so the hole is known before the first draw; dispatchDraw repeats this on
        // every pass.
        updateTargetBounds();

        // Lets the layout pad its children for the system bars, keeping text and buttons clear of
        // them.
        setFitsSystemWindows(true);

        initPaint();

        touchThrough = builder.touchThrough;
        backKeyTarget = builder.backKeyTarget;
        // A hidden description passes null, so setTexts leaves the subtitle view as inflated, and
        // the next step removes it from the layout.
        setTexts(builder.title, builder.descriptionHidden ? null : builder.subtitle);
        if (builder.descriptionHidden) {
            subtitleView.setVisibility(View.GONE);
        }
        setupListeners();

        // INVISIBLE rather than GONE keeps the buttons' space, so the rest of the layout does not
        // shift.
        if (builder.hideSkip) {
            skipButton.setVisibility(View.INVISIBLE);
            startSkipButton.setVisibility(View.INVISIBLE);
        }
        // In a start style the bottom bar gives way to one large button, and the overlay root
        // becomes clickable so a tap anywhere runs the action; if both start styles are set, the
        // later block wins with the check icon.
        if (builder.startIconStyle) {
            bottomBar.setVisibility(View.GONE);
            startContainer.setVisibility(View.VISIBLE);
            startButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getNextCircleIcon());
            startButton.setOnClickListener(overlayClickListener);
            overlayRoot.setOnClickListener(overlayClickListener);
            overlayRoot.setClickable(true);
        }
        if (builder.startAltIconStyle) {
            bottomBar.setVisibility(View.GONE);
            startContainer.setVisibility(View.VISIBLE);
            startButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getCheckCircleIcon());

            startButton.setOnClickListener(overlayClickListener);
            overlayRoot.setOnClickListener(overlayClickListener);
            overlayRoot.setClickable(true);
        }

        // topTitle takes precedence over bottomSubtitle; without either, the title is centered
        // vertically.
        if (builder.topTitle) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.topMargin = ViewUtils.dpToPx(getContext(), 55);
            titleView.setLayoutParams(params);
        } else if (builder.bottomSubtitle) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.textSubtitle);
            titleView.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
            // An anchor of 0 removes the inflated BELOW rule, freeing the subtitle to sit at the
            // bottom while the title moves above it.
            params2.addRule(RelativeLayout.BELOW, 0);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params2.bottomMargin = ViewUtils.dpToPx(getContext(), 70);
            subtitleView.setLayoutParams(params2);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            titleView.setLayoutParams(params);
        }
    }

    /**
     * Runs the pending action once, clears it so later taps cannot repeat it, and then fades the
     * overlay out over 400 ms.
     */
    private void onActionClicked(View view) {
        if (pendingClickAction != null) {
            pendingClickAction.onClick(view);
            pendingClickAction = null;
        }
        dismiss(400);
    }

    private void setupListeners() {
        skipButton.setOnClickListener(skipClickListener);
        startSkipButton.setOnClickListener(skipClickListener);

        nextButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getDividerIcon(R.raw.ic_next));
        nextButton.setOnClickListener(overlayClickListener);
    }

    /**
     * A null argument leaves that view's current text unchanged.
     */
    private void setTexts(CharSequence title, CharSequence subtitle) {
        if (title != null) {
            this.titleView.setText(title);
        }
        if (subtitle != null) {
            this.subtitleView.setText(subtitle);
        }
    }

    /**
     * With MULTIPLY the result's alpha is source alpha times destination alpha; a source alpha of
     * 0 therefore leaves fully transparent pixels, so shapes drawn with this paint erase the dim
     * layer, and anti-aliasing softens the hole's edge.
     */
    private void initPaint() {
        PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        paint = new Paint();
        paint.setColor(0x00FFFFFF);
        paint.setAlpha(0);
        paint.setXfermode(mXfermode);
        paint.setAntiAlias(true);
    }

    /**
     * getGlobalVisibleRect gives the target's visible part, and offsetTo moves its top-left corner
     * to the view's screen position while keeping its size. Example: a visible 200 by 60 part at
     * screen (100, 200) becomes (100, 200, 300, 260) with center (200, 230). A hidden target
     * yields an empty rect and center (0, 0).
     */
    void updateTargetBounds() {
        if (targetView != null) {
            targetView.getGlobalVisibleRect(targetRect);
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            targetRect.offsetTo(location[0], location[1]);
            if (!targetView.isShown()) {
                targetRect.setEmpty();
            }
        }
        if (!roundedTarget) {
            this.centerX = targetRect.centerX();
            this.centerY = targetRect.centerY();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A new bitmap the size of the view is made on every pass, so the hole follows the target
        // as it moves or changes size.
        buffer = PlatformCompat.createBitmap(getContext().getResources().getDisplayMetrics(), getWidth(), getHeight(),
                Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(buffer);

        // draw background
        c.drawColor(backgroundColor);

        updateTargetBounds();

        // clear target
        if (centerX != 0 && centerY != 0) {
            c.drawCircle(centerX, centerY, cornerRadius, paint);
        }
        if (roundedTarget) {
            // The rounded rectangle spans the whole target with corners of cornerRadius; an empty
            // targetRect draws nothing.
            RectF roundedRect = new RectF(targetRect);
            c.drawRoundRect(roundedRect, cornerRadius, cornerRadius, paint);
        }

        // draw buffer
        canvas.drawBitmap(buffer, 0, 0, null);

        super.dispatchDraw(canvas);
    }

    /**
     * When animated, the view fades out over durationMs; the listener is called once and cleared,
     * and removal is posted to the main looper so it runs after the animation's last frame instead
     * of inside its callback.
     */
    public void dismiss(long durationMs) {
        if (animated) {

            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            anim.setDuration(durationMs);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // remove should run after the end of animation frame
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                        dismissListener = null;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            remove();
                        }
                    });
                }
            });
            startAnimation(anim);
        } else {
            // Without animation the same order applies at once: listener first, then a posted
            // remove.
            if (dismissListener != null) {
                dismissListener.onDismiss();
                dismissListener = null;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    remove();
                }
            });
        }
    }

    /**
     * In a dialog the view is detached from its parent and the dialog dismissed; otherwise the
     * context must be an Activity whose decor view holds the overlay. The buffer is then recycled
     * and dropped.
     */
    public void remove() {
        if (dialog != null) {
            if (getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
            dialog.dismiss();
        } else {
            if (getContext() != null) {
                ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(this);
            }
        }
        if (buffer != null && !buffer.isRecycled()) {
            buffer.recycle();
        }
        buffer = null;
        dismissListener = null;
    }

    /**
     * Cancelling the dialog, such as with Back when back-key mode is off, counts as skipping the
     * tutorial.
     */
    public void show(final Context context) {
        showInDialog(context, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TutorialManager.getInstance().skip();
            }
        });
    }

    /**
     * The view becomes the dialog's whole content, and dismissal later goes through remove.
     */
    public void showInDialog(Context context, DialogInterface.OnCancelListener skipListener) {
        dialog = new Dialog(context, R.style.Theme_TutorialDialog);
        dialog.setContentView(this);
        dialog.setOnCancelListener(skipListener);
        // Applied only when the focused view in the target's window is an EditText.
        if (touchThrough && targetView != null
                && targetView.getRootView().findFocus() instanceof EditText) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // Back is consumed on both down and up so the dialog is never cancelled, which would count
        // as a skip; the action runs only on up, so one press acts once.
        if (backKeyTarget) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            onActionClicked(nextButton);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        dialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (targetRect.contains((int) event.getX(), (int) event.getY())) {
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting outside the hole, or with no action left to run, only resets the press
                // without acting.
                if (pressed) {
                    if (targetRect.contains((int) event.getX(), (int) event.getY())) {
                        if (pendingClickAction != null) {
                            onActionClicked(nextButton);
                        }
                    }
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
        }
        return true;
    }
}
