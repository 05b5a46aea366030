/*
 * Tracks one run of the in-app tutorial through a lazily created singleton bound to the
 * application context. Progress is kept in memory (active, step, lastStep, source) and mirrored to
 * the "PREF_STATUS" preference: 0 until a run starts, the current step number while running, 1000
 * once skipped and 2000 once completed. start must come first; nextStep then advances the step,
 * and shouldShowStep with markStepShown lets each step's screen appear once. Each transition is
 * also reported to Analytics, tagged with the source passed to start.
 */
package com.sylalor.colornote.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.compat.ThemeUtils;

import java.util.Locale;

public class TutorialManager {

    /**
     * Kept in a static field, so every later call returns the same object built on the first call.
     */
    public static TutorialManager getInstance() {
        if (instance == null) {
            instance = new TutorialManager(ColorNoteApp.getInstance().getAppContext());
        }
        return instance;
    }

    TutorialManager(Context context) {
        this.context = context;
    }

    Context context;
    String source;
    boolean active;
    static TutorialManager instance;
    int step;
    int lastStep;

    private int getStatus() {
        // Reads 0 when nothing was ever saved, which shouldStart takes to mean the tutorial never
        // ran.
        SharedPreferences sharedPref = context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
        return sharedPref.getInt("PREF_STATUS", 0);
    }

    private void saveStatus(int status) {
        SharedPreferences sharedPref = context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("PREF_STATUS", status);
        // commit writes synchronously, so the status is stored before this method returns.
        editor.commit();
    }

    public void complete() {
        active = false;
        saveStatus(2000);
        Analytics.logEventWithParam(context, "TUTORIAL", "COMPLETED", "FROM", source);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The event name joins the current step and the given number, e.g. step 4 and number 2 give
     * "STEP4-2".
     */
    public void logStepEvent(int number) {
        Analytics.logEventWithParam(context, "TUTORIAL", "STEP" + step + "-" + number, "FROM", source);
    }

    /**
     * True only when no run is active and the stored status is still 0; any saved step, skip
     * (1000) or completion (2000) keeps it false.
     */
    public boolean shouldStart() {
        if (isActive()) {
            return false;
        }
        int status = getStatus();
        if (status == 0) {
            return true;
        }
        return false;
    }

    public void nextStep() {
        // Pre-increment: the step advances first, so the stored and logged value is the new step,
        // e.g. from 3 both become 4.
        saveStatus(++step);
        Analytics.logEventWithParam(context, "TUTORIAL", "STEP" + step, "FROM", source);
    }

    /**
     * Two constants share the numbers 3 and 7, so either variant matches that step; once one is
     * marked shown, lastStep holds that number and the other is refused too.
     */
    public boolean shouldShowStep(TutorialStep tutorialStep) {
        if (!active) {
            return false;
        }
        if (tutorialStep.getNumber() != step) {
            return false;
        }
        if (lastStep == tutorialStep.getNumber()) {
            return false;
        }
        return true;
    }

    public void markStepShown(TutorialStep step) {
        lastStep = step.getNumber();
    }

    public void skip() {
        active = false;
        saveStatus(1000);
        // The step is padded to two digits, e.g. step 7 is logged as "07".
        Analytics.logEventWithParams(context, "TUTORIAL", "SKIP", "STEP", String.format("%02d", step), "FROM", source);
    }

    public void skipSilently() {
        active = false;
        saveStatus(1000);
        Analytics.logEvent(context, "TUTORIAL", "SKIP_SILENTLY");
    }

    /**
     * Starts at step 1 and stores 1, so shouldStart returns false from here on.
     */
    public void start(String source) {
        active = true;
        step = 1;
        this.source = source;
        saveStatus(1);

        Analytics.logEventWithParam(context, "TUTORIAL", "START", "FROM", source);
    }

    public boolean isLocaleSupported() {
        if (!ThemeUtils.supportsTutorial()) {
            return false;
        }
        String lang = Locale.getDefault().getLanguage();
        // Only the language part is compared, so regional variants such as en-GB or ja-JP also
        // pass.
        if ("en".equalsIgnoreCase(lang) || "ko".equalsIgnoreCase(lang) || "ja".equalsIgnoreCase(lang)) {
            return true;
        }
        return false;
    }

    /**
     * Each constant carries the step number that shouldShowStep compares with the manager's
     * current step.
     */
    public enum TutorialStep {
        STEP1_WELCOME(1),
        STEP2_ADD_NEW_BUTTON(2),
        STEP3_CHOOSE_TYPE_OVERFLOW(3),
        STEP3_CHOOSE_TYPE_DIALOG(3),
        STEP4_TEXT_EDITOR(4),
        STEP5_TEXT_COMPLETE(5),
        STEP6_ADD_NEW_BUTTON(6),
        STEP7_CHOOSE_CHECKLIST_DIALOG(7),
        STEP7_CHOOSE_CHECKLIST_OVERFLOW(7),
        STEP8_INPUT_TITLE(8),
        STEP9_ADD_CHECKLIST_ITEM(9),
        STEP10_CHECKLIST_ENTER_ITEM(10),
        STEP11_CHECKLIST_NEXT_ITEM(11),
        STEP12_CHECKLIST_ENTER_ITEM(12),
        STEP13_CHECKLIST_OK_ITEM(13),
        STEP14_BACK_TO_SAVE_NOTE(14),
        STEP15_CHECKLIST_FINISH(15),
        STEP16_CHECKLIST_COMPLETE(16),
        STEP17_OPEN_CHECKLIST(17),
        STEP18_CHECK_OFF_ITEM(18),
        STEP19_EDIT_NOTE(19),
        STEP20_CHANGE_COLOR(20),
        STEP21_SELECT_COLOR(21),
        STEP22_BACK_TO_SAVE_NOTE(22),
        STEP23_EDITOR_MENU(23),
        STEP24_CHOOSE_REMINDER(24),
        STEP25_CHOOSE_PIN_TO_STATUSBAR(25),
        STEP26_BACK_TO_RETURN_TO_NOTES(26),
        STEP27_TUTORIAL_FINISHED(27);
        int number;

        TutorialStep(int number) {
            this.number = number;
        }

        int getNumber() {
            return number;
        }
    }

}
