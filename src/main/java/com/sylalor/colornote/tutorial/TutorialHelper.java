/*
 * Shows tutorial overlay steps over app views. A caller can pass a step and a TutorialTarget to
 * showTutorialWhenReady, which polls on the main thread every 30 ms until the target has a
 * non-zero screen position and then shows the step. Or it can call showStepIfCurrent, which first
 * asks TutorialManager whether the step is current and wraps the view and action into a target
 * that advances the tutorial on click. Both routes end in showTutorialStep, which configures a
 * TutorialOverlay.Builder per step, shows the overlay directly or inside a dialog and records the
 * step as shown.
 */
package com.sylalor.colornote.tutorial;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class TutorialHelper {
    
    /**
     * Waits for the callback's target to get a screen position and then shows the step, relaying
     * overlay clicks to the callback.
     */
    public static class TutorialWaiter {
    /**
     * Passed on to showTutorialStep, where a null context means nothing is shown.
     */
    Context context;
    TutorialManager.TutorialStep step;
    TutorialTarget callback;
    
    /**
     * Package-private, so in this class waiters come only from showTutorialWhenReady and
     * showStepIfCurrent.
     */
    TutorialWaiter(Context context, TutorialManager.TutorialStep step, TutorialTarget callback) {
        this.context = context;
        this.step = step;
        this.callback = callback;
    }

    /**
     * Polls without blocking: each check is a Runnable posted to a Handler on the main looper, so
     * it runs on the UI thread where views may be queried, and the first check runs 30 ms after
     * the call.
     */
    public void waitForTarget() {
        // The start time is captured once, so the two-second limit counts from this call and not
        // from the latest re-post.
        final long startTime = System.currentTimeMillis();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View target =  callback.findTarget();
                // The array stays at (0, 0) when findTarget returns null, so a missing view is
                // handled the same way as a view not yet placed.
                int[] location = new int[2];
                if (target != null) {
                    target.getLocationOnScreen(location);
                }
                // A (0, 0) position is taken to mean the target is not placed yet.
                if (location[0] == 0 && location[1] == 0) {
                    long period = System.currentTimeMillis() - startTime;
                    // Past 2000 ms the runnable stops re-posting, so the step is never shown and
                    // nothing is reported; at 30 ms spacing that is roughly 66 checks at most.
                    if (period <= 2000L) { // keep polling for up to two seconds
                        // Re-posting the same Runnable through this keeps a single loop bound to
                        // the same startTime.
                        handler.postDelayed(this, 30L);
                    }
                } else {
                    // showStep calls findTarget again, so the overlay uses whatever view
                    // findTarget returns at that moment.
                    showStep();
                }
            }
        }, 30L);
    }
    
    /**
     * Does not check the position itself, which lets showStepIfCurrent call it directly when there
     * is no target.
     */
    void showStep() {
        TutorialHelper.showTutorialStep(context, step, callback.findTarget(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v);    
            }
        });
    }
    
    }
    
    /**
     * Returns at once; the step appears later on the main thread, or never if the target is not
     * placed within two seconds.
     */
    public static void showTutorialWhenReady(Context context, TutorialManager.TutorialStep step, TutorialTarget callback) {
        TutorialWaiter waiter = new TutorialWaiter(context, step, callback);
        waiter.waitForTarget();
    }

    /**
     * Shows the step when it is the tutorial's current one: at the target once it is laid out, or
     * at once when there is no target. Its click moves the tutorial on, then runs the action that
     * the step points at.
     */
    public static void showStepIfCurrent(Context context, TutorialManager.TutorialStep step,
            final View target, final Runnable action) {
        // A step that is not current is skipped, with nothing shown and no callback created.
        if (!TutorialManager.getInstance().shouldShowStep(step)) {
            return;
        }
        TutorialTarget callback = new TutorialTarget() {
            @Override
            public void onClick(View view) {
                // This also runs when a dialog step is cancelled, and the null view passed then is
                // ignored here.
                TutorialManager.getInstance().nextStep();
                action.run();
            }

            @Override
            public View findTarget() {
                return target;
            }
        };
        // A null target would never leave the (0, 0) position while polling and would time out
        // unseen, so it is shown at once with a null target instead.
        if (target == null) {
            new TutorialWaiter(context, step, callback).showStep();
        } else {
            showTutorialWhenReady(context, step, callback);
        }
    }

    /**
     * Builds the overlay for one step, shows it and marks the step shown; with a null context
     * nothing is shown and the step is not marked. The target view may be null, as when
     * showStepIfCurrent has no target.
     */
    public static void showTutorialStep(Context context, TutorialManager.TutorialStep step, View targetView, final View.OnClickListener onClick) {
        if (context == null) {
            return;
        }
        TutorialOverlay.Builder builder = new TutorialOverlay.Builder(context);
        builder.setTarget(targetView);
        builder.setClickListener(onClick);
        // Each case sets the step's text resources and layout options on top of the target and
        // click listener set above. One background colour value is used on steps 1, 5, 16 and 27,
        // and the other on the dialog forms of steps 3 and 7 and on step 21.
        switch (step) {
            // Steps 1, 5, 16 and 27 set a start icon (the alt one for step 27) and a background
            // colour, but no offset.
            case STEP1_WELCOME:
                builder.setTitleRes(R.string.welcome_to_colornote);
                builder.setSubtitleRes(R.string.step_by_step_tutorial);
                builder.setBackgroundColor(-1157627904);
                builder.setStartIcon();
                break;
            case STEP2_ADD_NEW_BUTTON:
                builder.setTitleRes(R.string.step_add_note);
                builder.setSubtitleRes(R.string.step_desc_add_note);
                // Across all steps the first offset argument is 3, and the second is 0 for steps 2
                // and 3, 1 for steps 6 to 15 and 2 for steps 17 to 26.
                builder.setOffset(3, 0);
                break;
            // The dialog and overflow forms of step 3 differ only in the dialog form's background
            // colour, and the two forms of step 7 differ in the same way.
            case STEP3_CHOOSE_TYPE_DIALOG:
                builder.setTitleRes(R.string.step_choose_type);
                builder.setSubtitleRes(R.string.step_desc_choose_type);
                builder.setBackgroundColor(1426063360);
                builder.setTouchThrough();
                builder.setRoundedTarget();
                builder.setOffset(3, 0);
                break;
            case STEP3_CHOOSE_TYPE_OVERFLOW:
                builder.setTitleRes(R.string.step_choose_type);
                builder.setSubtitleRes(R.string.step_desc_choose_type);
                builder.setTouchThrough();
                builder.setRoundedTarget();
                builder.setOffset(3, 0);
                break;
            case STEP5_TEXT_COMPLETE:
                builder.setTitleRes(R.string.step_text_complete);
                builder.setSubtitleRes(R.string.step_desc_text_complete);
                builder.setBackgroundColor(-1157627904);
                builder.setStartIcon();
                break;
            case STEP6_ADD_NEW_BUTTON:
                builder.setTitleRes(R.string.step_add_checklist);
                builder.setSubtitleRes(R.string.step_desc_add_checklist);
                builder.setOffset(3, 1);
                break;
            case STEP7_CHOOSE_CHECKLIST_DIALOG:
                builder.setTitleRes(R.string.step_choose_checklist);
                builder.setSubtitleRes(R.string.step_desc_choose_checklist);
                builder.setBackgroundColor(1426063360);
                builder.setTouchThrough();
                builder.setRoundedTarget();
                builder.setOffset(3, 1);
                break;
            case STEP7_CHOOSE_CHECKLIST_OVERFLOW:
                builder.setTouchThrough();
                builder.setTitleRes(R.string.step_choose_checklist);
                builder.setSubtitleRes(R.string.step_desc_choose_checklist);
                builder.setRoundedTarget();
                builder.setOffset(3, 1);
                break;
            case STEP8_INPUT_TITLE:
                builder.setTouchThrough();
                builder.setTitleRes(R.string.step_input_title);
                builder.setSubtitleRes(R.string.step_desc_input_title);
                builder.setTouchThrough();
                builder.setOffset(3, 1);
                break;
            case STEP9_ADD_CHECKLIST_ITEM:
                builder.setTitleRes(R.string.step_add_checklist_item);
                builder.setSubtitleRes(R.string.step_desc_add_checklist_item);
                builder.setTouchThrough();
                builder.setOffset(3, 1);
                break;
            // Steps 10 and 12 are set up identically and share title and description resources.
            case STEP10_CHECKLIST_ENTER_ITEM:
                builder.setTitleRes(R.string.step_enter_item_text);
                builder.setSubtitleRes(R.string.step_desc_enter_item_text);
                builder.setTouchThrough();
                builder.setTopTitle();
                builder.setOffset(3, 1);
                break;
            case STEP11_CHECKLIST_NEXT_ITEM:
                builder.setTitleRes(R.string.step_next_item);
                builder.setSubtitleRes(R.string.step_desc_next_item);
                builder.setTouchThrough();
                builder.setTopTitle();
                builder.setOffset(3, 1);
                break;
            case STEP12_CHECKLIST_ENTER_ITEM:
                builder.setTitleRes(R.string.step_enter_item_text);
                builder.setSubtitleRes(R.string.step_desc_enter_item_text);
                builder.setTouchThrough();
                builder.setTopTitle();
                builder.setOffset(3, 1);
                break;
            case STEP13_CHECKLIST_OK_ITEM:
                builder.setTitleRes(R.string.step_item_ok);
                builder.setSubtitleRes(R.string.step_desc_item_ok);
                builder.setTouchThrough();
                builder.setTopTitle();
                builder.setOffset(3, 1);
                break;
            // Steps 14, 15, 22 and 26 all set a back-key target and a top title, and they are the
            // four steps shown in a dialog below.
            case STEP14_BACK_TO_SAVE_NOTE:
                builder.setTitleRes(R.string.step_back_to_save_note);
                builder.setSubtitleRes(R.string.step_desc_back_to_save_note);
                builder.setTopTitle();
                builder.setBackKeyTarget();
                builder.setOffset(3, 1);
                break;
            case STEP15_CHECKLIST_FINISH:
                builder.setTitleRes(R.string.step_checklist_finish);
                builder.setSubtitleRes(R.string.step_desc_checklist_finish);
                builder.setTopTitle();
                builder.setBackKeyTarget();
                builder.setOffset(3, 1);
                break;
            case STEP16_CHECKLIST_COMPLETE:
                builder.setTitleRes(R.string.step_checklist_complete);
                builder.setSubtitleRes(R.string.step_desc_checklist_complete);
                builder.setBackgroundColor(-1157627904);
                builder.setStartIcon();
                break;
            case STEP17_OPEN_CHECKLIST:
                builder.setTitleRes(R.string.step_open_checklist);
                builder.setSubtitleRes(R.string.step_desc_open_checklist);
                builder.setTouchThrough();
                builder.setOffset(3, 2);
                break;
            case STEP18_CHECK_OFF_ITEM:
                builder.setTitleRes(R.string.step_check_off_item);
                builder.setSubtitleRes(R.string.step_desc_check_off_item);
                builder.setTouchThrough();
                builder.setOffset(3, 2);
                break;
            case STEP19_EDIT_NOTE:
                builder.setTitleRes(R.string.step_edit_checklist);
                builder.setSubtitleRes(R.string.step_desc_edit_checklist);
                builder.setOffset(3, 2);
                break;
            case STEP20_CHANGE_COLOR:
                builder.setTitleRes(R.string.step_change_color);
                builder.setSubtitleRes(R.string.step_desc_change_color);
                builder.setOffset(3, 2);
                break;
            // Step 21 is the only step that sets a corner radius.
            case STEP21_SELECT_COLOR:
                builder.setTitleRes(R.string.step_select_color);
                builder.setSubtitleRes(R.string.step_desc_select_color);
                builder.setBackgroundColor(1426063360);
                builder.setCornerRadius(45.0F);
                builder.setOffset(3, 2);
                break;
            case STEP22_BACK_TO_SAVE_NOTE:
                builder.setTitleRes(R.string.step_back_to_save_note);
                builder.setSubtitleRes(R.string.step_desc_back_to_save_note);
                builder.setTopTitle();
                builder.setBackKeyTarget();
                builder.setOffset(3, 2);
                break;
            case STEP23_EDITOR_MENU:
                builder.setTitleRes(R.string.step_pin_to_statusbar);
                builder.setSubtitleRes(R.string.step_desc_pin_to_statusbar);
                builder.setOffset(3, 2);
                break;
            case STEP24_CHOOSE_REMINDER:
                builder.setTitleRes(R.string.step_choose_reminder);
                builder.setSubtitleRes(R.string.step_desc_choose_reminder);
                builder.setTouchThrough();
                builder.setTopTitle();
                builder.setOffset(3, 2);
                break;
            // Step 25 hides the description and sets no subtitle resource.
            case STEP25_CHOOSE_PIN_TO_STATUSBAR:
                builder.setTitleRes(R.string.step_choose_pin_to_statusbar);
                builder.setTouchThrough();
                builder.hideDescription();
                builder.setTopTitle();
                builder.setOffset(3, 2);
                break;
            case STEP26_BACK_TO_RETURN_TO_NOTES:
                builder.setTitleRes(R.string.step_back_to_return_to_list);
                builder.setSubtitleRes(R.string.step_desc_back_to_return_to_list);
                builder.setTopTitle();
                builder.setBackKeyTarget();
                builder.setOffset(3, 2);
                break;
            // The final step also sets a back-key target but, unlike steps 14, 15, 22 and 26, is
            // shown with show rather than in a dialog.
            case STEP27_TUTORIAL_FINISHED:
                builder.setTitleRes(R.string.step_tutorial_finished);
                builder.setSubtitleRes(R.string.step_desc_tutorial_finished);
                builder.setBackgroundColor(-1157627904);
                builder.setBackKeyTarget();
                builder.setStartAltIcon();
                break;
        }
        TutorialOverlay overlay = builder.build();
        // In a dialog, cancelling counts as a click: the cancel listener calls onClick with a null
        // view, so any listener passed here must accept null.
        if (step == TutorialManager.TutorialStep.STEP14_BACK_TO_SAVE_NOTE ||
            step == TutorialManager.TutorialStep.STEP26_BACK_TO_RETURN_TO_NOTES ||
            step == TutorialManager.TutorialStep.STEP15_CHECKLIST_FINISH ||
            step == TutorialManager.TutorialStep.STEP22_BACK_TO_SAVE_NOTE) {
            overlay.showInDialog(context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onClick.onClick(null);
                }
                
            });
        } else {
            overlay.show(context);
        }
        // The step is marked as shown right after show or showInDialog is called, before the
        // user has interacted with it.
        TutorialManager.getInstance().markStepShown(step);
    }
    
    /**
     * Supplies the view a step points at and handles the overlay's click. findTarget is called on
     * every poll and again when the step is shown, so it may run many times, and onClick may
     * receive null when a dialog step is cancelled.
     */
    public interface TutorialTarget {
        void onClick(View view);
        View findTarget();
    }

}
