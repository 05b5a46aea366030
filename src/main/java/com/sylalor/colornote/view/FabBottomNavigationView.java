/*
 * A bottom navigation bar whose background is a Material shape with a cradle cut into its top edge
 * for a floating action button, filled and outlined with theme colours. animateFabVisibility shows
 * or hides the button. At the same time it animates the shape's interpolation, so the cradle opens
 * as the button appears and flattens as the button leaves.
 */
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

public class FabBottomNavigationView extends com.google.android.material.bottomnavigation.BottomNavigationView {

    /**
     * Passed as the cradle's button diameter, 50 dp in pixels.
     */
    private float bottomBarHeight = 0f;
    /**
     * Cradle geometry in pixels: an 8 dp margin, a 20 dp corner radius and an offset of 0. Only
     * the constructor reads them, when it builds the edge treatment.
     */
    float fabCradleMargin = 0f;
    float fabCradleRoundedCorner = 0f;
    float fabCradleOffset = 0f;

    private com.google.android.material.bottomappbar.BottomAppBarTopEdgeTreatment shapeAppreance;
    /**
     * Kept so animateFabVisibility can change its interpolation; 0 draws no edge treatment and 1
     * draws the full cradle.
     */
    private com.google.android.material.shape.MaterialShapeDrawable shapeDrawable;
        public FabBottomNavigationView(Context context, AttributeSet attrs) {
            super(context, attrs);
        fabCradleMargin = ViewUtils.dpToPx(context,8);
        fabCradleRoundedCorner = ViewUtils.dpToPx(context,20);
        bottomBarHeight = ViewUtils.dpToPx(context,50);

        shapeAppreance = new com.google.android.material.bottomappbar.BottomAppBarTopEdgeTreatment(fabCradleMargin,fabCradleRoundedCorner,fabCradleOffset);
        shapeAppreance.setFabDiameter(bottomBarHeight);
        com.google.android.material.shape.ShapeAppearanceModel.Builder builder = new com.google.android.material.shape.ShapeAppearanceModel.Builder();
        builder.setTopEdge(shapeAppreance);
        com.google.android.material.shape.ShapeAppearanceModel shapeModel = builder.build();
        shapeDrawable = new com.google.android.material.shape.MaterialShapeDrawable(shapeModel);

        ThemePalette themePalette = ThemeManager.getPalette(context);

        int backgroundColor = themePalette.getTextPrimaryColor(23);
        int shapeStroke = themePalette.getTextPrimaryColor(24);

        shapeDrawable.setTint(backgroundColor);
        // The stroke width comes from the vpixel dimension, and FILL_AND_STROKE draws both the
        // tinted fill and the outline.
        shapeDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vpixel), shapeStroke);
        shapeDrawable.setPaintStyle(Paint.Style.FILL_AND_STROKE);
        setBackgroundDrawable(shapeDrawable);
        }
    /**
     * Does nothing when isOrWillBeHidden() is true outside the note editor, or when isOrWillBeShown() is true in the note
     * editor. Otherwise, if isOrWillBeShown() is true it calls hide() and animates the value from getInterpolation() to 0, else it
     * calls show() and animates it to 1. Each frame goes to setInterpolation(). Each call starts a new animator
     * without cancelling earlier ones.
     */
    public void animateFabVisibility(boolean isNoteEditor, FloatingActionButton floatingActionButton) {
        if (!floatingActionButton.isOrWillBeHidden() || isNoteEditor) {
            if (!floatingActionButton.isOrWillBeShown() || !isNoteEditor) {
                if (floatingActionButton.isOrWillBeShown()) {
                    floatingActionButton.hide();
                    final ValueAnimator roundedCorner =
                            ValueAnimator.ofFloat(shapeDrawable.getInterpolation(), 0);
                    roundedCorner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            shapeDrawable.setInterpolation((float) animation.getAnimatedValue());
                        }
                    });
                    roundedCorner.start();
                } else {
                    floatingActionButton.show();
                    // Opens the cradle toward 1 from wherever the shape is now, as the button
                    // shows.
                    final ValueAnimator roundedCorner = ValueAnimator.ofFloat(shapeDrawable.getInterpolation(), 1);
                    roundedCorner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            shapeDrawable.setInterpolation((float) animation.getAnimatedValue());
                        }
                    });
                    roundedCorner.start();
                }
            }
        }
    }

}
