/*
 * Shows nine color buttons numbered 1 to 9, each filled with the theme's resolved color and
 * labelled with a name that ColorNames gives for the note color. Tapping a button reports its
 * number to the optional ColorSelectListener and then dismisses the dialog. The button whose
 * number equals selectedColor gets a highlighted background. setupButtons applies that highlight,
 * so selectedColor must be set before setupButtons runs. On the color-selection tutorial step, the
 * first button becomes the tutorial target.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.tutorial.TutorialManager.TutorialStep;
import com.sylalor.colornote.view.DebouncedClickListener;

public class ColorSelectorDialog extends Dialog {

    /**
     * Passing this or any other negative value as selectedColor leaves the field at 0, which
     * matches no button, so nothing is highlighted.
     */
    public static int NO_COLOR = -1;

    public static interface ColorSelectListener {
        public void onColorSelected(int selectedColor);
    }

    /**
     * Optional; when null, a tap only dismisses the dialog.
     */
    ColorSelectListener selectListener;

    int noteColor;
    int selectedColor;

    public ColorSelectorDialog(Context context, int noteColor, int selectedColor) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.noteColor = noteColor;

        // Stored before setContentView and setupButtons, so setupColorButton already sees it when
        // it chooses the highlight.
        if (selectedColor >= 0) {
            setSelectedColor(selectedColor);
        }

        setContentView(R.layout.dialog_color_selector);
        setCanceledOnTouchOutside(true);

        setupButtons();

        // The tutorial overlay targets btn1; tapping the overlay advances the tutorial, then
        // clicks the real button, which selects color 1 and dismisses.
        if (TutorialManager.getInstance().shouldShowStep(TutorialStep.STEP21_SELECT_COLOR)) {
            final View firstButton = findViewById(R.id.btn1);

            TutorialHelper.showTutorialWhenReady(context, TutorialStep.STEP21_SELECT_COLOR,
                    new TutorialHelper.TutorialTarget() {
                        @Override
                        public View findTarget() {
                            return firstButton;
                        }

                        @Override
                        public void onClick(View v) {
                            TutorialManager.getInstance().nextStep();
                            findTarget().performClick();
                        }
                    });
        }

    }

    private View.OnClickListener colorClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            int color;
            // Maps the tapped view id to its color number; btn8 has no case and falls to the
            // default, so btn8 and any other id yield 8.
            switch (v.getId()) {
                case R.id.btn1:
                    color = 1;
                    break;
                case R.id.btn2:
                    color = 2;
                    break;
                case R.id.btn3:
                    color = 3;
                    break;
                case R.id.btn4:
                    color = 4;
                    break;
                case R.id.btn5:
                    color = 5;
                    break;
                case R.id.btn6:
                    color = 6;
                    break;
                case R.id.btn7:
                    color = 7;
                    break;
                case R.id.btn9:
                    color = 9;
                    break;
                default:
                    color = 8;
            }
            if (selectListener != null) {
                selectListener.onColorSelected(color);
            }
            // Dismisses after notifying, whether or not a listener is set.
            ColorSelectorDialog.this.dismiss();
        }
    };

    public void setListener(ColorSelectListener l) {
        selectListener = l;
    }

    /**
     * Only stores the value; highlights already drawn change only if setupButtons runs again.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /**
     * Each label is looked up by ColorNames from noteColor and the number of that button.
     */
    public void setupButtons() {
        setupColorButton(R.id.btn1, R.id.txt1, colorClickListener, 1,
                ColorNames.getName(getContext(), noteColor, 1));
        setupColorButton(R.id.btn2, R.id.txt2, colorClickListener, 2,
                ColorNames.getName(getContext(), noteColor, 2));
        setupColorButton(R.id.btn3, R.id.txt3, colorClickListener, 3,
                ColorNames.getName(getContext(), noteColor, 3));
        setupColorButton(R.id.btn4, R.id.txt4, colorClickListener, 4,
                ColorNames.getName(getContext(), noteColor, 4));
        setupColorButton(R.id.btn5, R.id.txt5, colorClickListener, 5,
                ColorNames.getName(getContext(), noteColor, 5));
        setupColorButton(R.id.btn6, R.id.txt6, colorClickListener, 6,
                ColorNames.getName(getContext(), noteColor, 6));
        setupColorButton(R.id.btn7, R.id.txt7, colorClickListener, 7,
                ColorNames.getName(getContext(), noteColor, 7));
        setupColorButton(R.id.btn8, R.id.txt8, colorClickListener, 8,
                ColorNames.getName(getContext(), noteColor, 8));
        setupColorButton(R.id.btn9, R.id.txt9, colorClickListener, 9,
                ColorNames.getName(getContext(), noteColor, 9));
    }

    private void setupColorButton(int btnId, int txtId, View.OnClickListener listener, int color,
            String name) {
        ImageButton btn = (ImageButton) findViewById(btnId);
        btn.setOnClickListener(listener);

        // mutate gives this button its own drawable state, so setColor does not recolor the other
        // buttons built from the same resource.
        GradientDrawable d = (GradientDrawable) getContext().getResources().getDrawable(
                R.drawable.btn_color_selector_dialog).mutate();
        // The button fill shows the color as the theme resolves it, and the label below uses the
        // matching theme text color.
        d.setColor(ThemeManager.getInstance(getContext()).resolveColor(color));

        btn.setImageDrawable(d);

        TextView txt = (TextView) findViewById(txtId);
        txt.setTextColor(ThemeManager.getInstance(getContext()).getTextColor(color));
        txt.setText(name);

        // The highlight goes on the button's parent; with selectedColor 3, for example, only
        // btn3's parent gets item_background_selected and every other parent has its background
        // cleared with 0.
        View parent = (View) btn.getParent();
        if (color == selectedColor) {
            parent.setBackgroundResource(R.drawable.item_background_selected);
        } else {
            parent.setBackgroundResource(0);
        }
    }
}
