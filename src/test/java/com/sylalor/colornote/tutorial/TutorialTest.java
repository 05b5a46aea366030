/*
 * Robolectric tests that walk the tutorial through Main, NoteEditor and ReminderSettings, checking
 * after each user action the progress number kept in the "TUTORIAL" shared preferences. Helpers
 * find the tutorial step dialog (the one holding tutorial_overlay), the app's own dialogs and list
 * rows. They deliver real touches and keys to the topmost window, so an overlay step gets the
 * chance to take or pass on each one. Screens are swapped by hand: open builds the activity from
 * the last started intent, and back tears down the finished one and resumes the one behind it.
 * Every action ends in settle, so looper and database work is done before the status is read.
 */
package com.sylalor.colornote.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.MainTest;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.activity.NoteEditorTest;
import com.sylalor.colornote.activity.ReminderSettings;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.TestNotes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Drops any database the provider held from the previous test before this test's screens
        // open one.
        NoteProvider.closeDatabase();
        // The manager is a process-wide singleton; each test has a new application.
        TutorialManager.instance = null;
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
        // Reset again so a manager built during this test is never seen by the next one.
        TutorialManager.instance = null;
    }

    private int status() {
        // Mode 0 is MODE_PRIVATE, and the status reads 0 when never written; the tests show 1 for
        // the welcome, 2 to 27 for the steps, 1000 for skipped and 2000 for finished.
        return context.getSharedPreferences("TUTORIAL", 0).getInt("PREF_STATUS", 0);
    }

    private static void settle() {
        // Runs main-looper tasks and any posts due within one second, then waits for background
        // work, so a status read right after an action is not stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestNotes.awaitBackgroundWork();
    }

    @Test
    public void startsForANewUserStepsForwardAndIsSkipped() {
        Robolectric.buildActivity(Main.class).setup();
        settle();
        // A first launch with an empty preference file shows the welcome and writes 1.
        assertEquals(1, status());
        Dialog welcome = ShadowDialog.getLatestDialog();

        welcome.findViewById(R.id.btn_start).performClick();
        settle();
        assertEquals(2, status());
        Dialog addButton = ShadowDialog.getLatestDialog();
        assertNotSame(welcome, addButton);
        assertFalse(welcome.isShowing());

        addButton.findViewById(R.id.btn_skip).performClick();
        settle();
        // Skip jumps straight to 1000 from step 2, not to the next step.
        assertEquals(1000, status());
        assertFalse(addButton.isShowing());

        // Skipped: it is not offered again.
        Robolectric.buildActivity(Main.class).setup();
        settle();
        // The second launch shows no new dialog, so the latest dialog is still the dismissed
        // add-button step.
        assertSame(addButton, ShadowDialog.getLatestDialog());
    }

    /** The tutorial step on screen. */
    private static Dialog step() {
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the latest showing step wins; dismissed steps stay
        // in getShownDialogs and are passed over by isShowing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.tutorial_overlay) != null) {
                return d;
            }
        }
        throw new AssertionError("no tutorial step on screen");
    }

    /** The view with the id in a dialog on screen, not the tutorial's. */
    private static View inDialog(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Tutorial steps are skipped so the id is looked up in the app's own dialog even while
            // a step covers it.
            if (d.isShowing() && d.findViewById(R.id.tutorial_overlay) == null
                    && d.findViewById(id) != null) {
                return d.findViewById(id);
            }
        }
        throw new AssertionError("no dialog on screen holds " + id);
    }

    /** Row i of the list dialog on screen. */
    private static View row(int i) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                // getChildAt counts the rows laid out on screen, so i matches the list position
                // only while the list is scrolled to the top.
                return ((AlertDialog) d).getListView().getChildAt(i);
            }
        }
        throw new AssertionError("no list dialog on screen");
    }

    /** The windows on screen, the topmost last: a screen's, then its dialogs, then popups. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root.isShown()) {
                shown.add(root);
            }
        }
        // Activity windows have lower types than dialogs and popups, so sorting by type puts the
        // topmost last; List.sort is stable, so equal types keep the order getViewRootNames gave.
        shown.sort(Comparator.comparingInt(
                root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return shown;
    }

    /** A finger's tap at the middle of the view, received by the topmost window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        List<View> shown = windows();
        // The touch always goes to the topmost window, as a real finger's would, so a step lying
        // above the target decides whether it gets through.
        View window = shown.get(shown.size() - 1);
        int[] origin = new int[2];
        window.getLocationOnScreen(origin);
        // Screen position turned into the window's own coordinates: a 200 by 80 view at (100, 400)
        // in a window at (0, 50) is tapped at x = 100 + 100 = 200, y = 350 + 40 = 390.
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up 50 ms after the down at the same point makes a tap rather than a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps the view; the tutorial then stands at the given status. */
    private void tap(View view, int status) {
        tap(view);
        assertEquals(status, status());
    }

    /** Keys go to the topmost window that takes the focus. */
    private static View focusedWindow() {
        List<View> shown = windows();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ViewGroup.LayoutParams params = shown.get(i).getLayoutParams();
            // Windows flagged not focusable take no keys, so the highest one without the flag gets
            // them.
            if ((((WindowManager.LayoutParams) params).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no window takes keys");
    }

    private static void type(String text) {
        View window = focusedWindow();
        // The virtual keyboard map turns each character into its down and up events, adding shift
        // for capitals such as the M of "Milk".
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(text.toCharArray())) {
            window.dispatchKeyEvent(key);
        }
        settle();
    }

    /** The Back key; the tutorial then stands at the given status. */
    private void pressBack(int status) {
        View window = focusedWindow();
        // Both down and up are sent, since Back is usually handled on the up.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(status, status());
    }

    /** The screen that the last one started, with the last one left behind it. */
    private static <T extends Activity> ActivityController<T> open(Activity from,
            ActivityController<?> fromController, Class<T> type) {
        // Reading the next started intent also consumes it; the new activity is built from that
        // very intent, so its data and extras reach it.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The covered screen is paused and stopped first, as happens when a new activity covers
        // it.
        fromController.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
        settle();
        return c;
    }

    /** The finished screen goes; the one behind it comes back. */
    private static void back(ActivityController<?> finished, ActivityController<?> behind) {
        // Only a screen that finished itself is taken away.
        assertTrue(finished.get().isFinishing());
        finished.pause().stop().destroy();
        // A stopped activity that comes back goes through restart, start and resume.
        behind.restart().resume();
        settle();
    }

    /** The user does what each step says: taps where it points, types, presses Back. */
    @Test
    public void walksFromTheFirstStartThroughTheAppToTheEnd() {
        // The launcher intent starts Main as it would be started from the home screen.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
        tap(step().findViewById(R.id.btn_start), 2); // welcome
        tap(main.get().findViewById(R.id.fab), 3); // the add button opens the type chooser
        tap(row(0), 4); // text
        ActivityController<NoteEditor> editor = open(main.get(), main, NoteEditor.class);
        tap(editor.get().findViewById(R.id.edit_note), 5);
        type("Milk");
        // Back after typing leaves the status at 5; the next step's start button is what moves it
        // on.
        pressBack(5);
        tap(step().findViewById(R.id.btn_start), 6); // note complete
        back(editor, main);

        tap(main.get().findViewById(R.id.fab), 7); // add a checklist
        tap(row(1), 8);
        editor = open(main.get(), main, NoteEditor.class);
        tap(editor.get().findViewById(R.id.edit_title), 9);
        type("Shopping");
        tap(editor.get().findViewById(R.id.add_item), 10);
        tap(inDialog(R.id.edit), 11);
        type("eggs");
        // OK on the first item keeps 11, since the step asks for one more item.
        tap(inDialog(android.R.id.button1), 11);
        tap(editor.get().findViewById(R.id.add_item), 12); // next item
        tap(inDialog(R.id.edit), 13);
        type("bread");
        tap(inDialog(android.R.id.button1), 14);
        pressBack(15); // saves
        pressBack(16); // finishes
        back(editor, main);

        tap(step().findViewById(R.id.btn_start), 17); // checklist complete
        tap(MainTest.shown(main.get()), 18); // open the checklist
        editor = open(main.get(), main, NoteEditor.class);
        tap(editor.get().findViewById(R.id.checklist), 19); // check off an item
        tap(editor.get().findViewById(R.id.edit_btn), 20);
        tap(editor.get().findViewById(R.id.color_btn), 21);
        tap(inDialog(R.id.btn1), 22); // the first colour
        pressBack(23); // saves
        tap(editor.get().findViewById(R.id.overflow_btn), 24); // the editor's menu
        tap(editor.get().findViewById(R.id.overflow_btn), 25); // it opens
        // The reminder entry is picked through NoteEditorTest's helper rather than a tap, so no
        // status is checked here.
        NoteEditorTest.clickMenuItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(),
                R.string.menu_reminder);
        ActivityController<ReminderSettings> reminder = open(editor.get(), editor,
                ReminderSettings.class);
        // Row 2 of the reminder type list is the status-bar pin.
        tap(row(2), 26); // pin to status bar
        back(reminder, editor);
        pressBack(27); // back to the list
        back(editor, main);
        tap(step().findViewById(R.id.btn_start), 2000); // finished

        Cursor c = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "type = 16", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Shopping", c.getString(c.getColumnIndexOrThrow("title")));
        // Each item is stored on its own line, [V] for checked and [ ] for unchecked; eggs was
        // checked off at step 19.
        assertEquals("[V] eggs\n[ ] bread", c.getString(c.getColumnIndexOrThrow("note")).trim());
        // The first colour button stored index 1.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("color_index")));
        // The pin row stored 128 as the reminder type.
        assertEquals(128, c.getInt(c.getColumnIndexOrThrow("reminder_type")));
        c.close();
    }
}
