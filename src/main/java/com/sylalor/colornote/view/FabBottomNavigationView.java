package com.sylalor.colornote.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.theme.ThemePalette;

/**
 * Bottom bar drawn with a shape drawable whose cradle uses an 8 dp margin and 20 dp corner at zero
 * offset, over a 50 dp bar height.
 */
public class FabBottomNavigationView extends c.d.a.b.d.e {

    private float bottomBarHeight = 0f;
    float fabCradleMargin = 0f;
    float fabCradleRoundedCorner = 0f;
    float fabCradleOffset = 0f;

    private com.google.android.material.bottomappbar.a_2 shapeAppreance;
    private c.d.a.b.s.g shapeDrawable;
        public FabBottomNavigationView(Context context, AttributeSet attrs) {
            super(context, attrs);
        fabCradleMargin = ViewUtils.dpToPx(context,8);
        fabCradleRoundedCorner = ViewUtils.dpToPx(context,20);
        bottomBarHeight = ViewUtils.dpToPx(context,50);

        shapeAppreance = new com.google.android.material.bottomappbar.a_2(fabCradleMargin,fabCradleRoundedCorner,fabCradleOffset);
        shapeAppreance.j(bottomBarHeight);
        c.d.a.b.s.k.b_2 builder = new c.d.a.b.s.k.b_2();
        builder.x(shapeAppreance);
        c.d.a.b.s.k shapeModel = builder.m();
        shapeDrawable = new c.d.a.b.s.g(shapeModel);

        ThemePalette themePalette = ThemeManager.getPalette(context);

        int backgroundColor = themePalette.getTextPrimaryColor(23);
        int shapeStroke = themePalette.getTextPrimaryColor(24);

        shapeDrawable.setTint(backgroundColor);
        // Filled with the theme color and stroked with one R.dimen.vpixel line, hence
        // FILL_AND_STROKE.
        shapeDrawable.c0(context.getResources().getDimensionPixelSize(R.dimen.vpixel), shapeStroke);
        shapeDrawable.Y(Paint.Style.FILL_AND_STROKE);
        setBackgroundDrawable(shapeDrawable);
        }
    /**
     * Does nothing when o() is true outside the note editor, or when p() is true in the note
     * editor. Otherwise, if p() is true it calls l() and animates the value from x() to 0, else it
     * calls t() and animates it to 1. Each frame goes to W(). Each call starts a new animator
     * without cancelling earlier ones.
     */
    public void animateFabVisibility(boolean isNoteEditor, FloatingActionButton floatingActionButton) {
        if (!floatingActionButton.o() || isNoteEditor) {
            if (!floatingActionButton.p() || !isNoteEditor) {
                if (floatingActionButton.p()) {
                    floatingActionButton.l();
                    final ValueAnimator roundedCorner =
                            ValueAnimator.ofFloat(shapeDrawable.x(), 0);
                    roundedCorner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            shapeDrawable.W((float) animation.getAnimatedValue());
                        }
                    });
                    roundedCorner.start();
                } else {
                    floatingActionButton.t();
                    final ValueAnimator roundedCorner = ValueAnimator.ofFloat(shapeDrawable.x(), 1);
                    roundedCorner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            shapeDrawable.W((float) animation.getAnimatedValue());
                        }
                    });
                    roundedCorner.start();
                }
            }
        }
    }

}
