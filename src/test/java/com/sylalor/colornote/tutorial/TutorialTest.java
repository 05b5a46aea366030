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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.activity.NoteEditorTest;
import com.sylalor.colornote.activity.ReminderSettings;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        // The manager is a process-wide singleton; each test has a new application.
        TutorialManager.instance = null;
    }

    @After
    public void tearDown() {
        NoteProvider.closeDatabase();
        TutorialManager.instance = null;
    }

    private int status() {
        return context.getSharedPreferences("TUTORIAL", 0).getInt("PREF_STATUS", 0);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsForANewUserStepsForwardAndIsSkipped() {
        Robolectric.buildActivity(Main.class).setup();
        settle();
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
        assertEquals(1000, status());
        assertFalse(addButton.isShowing());

        // Skipped: it is not offered again.
        Robolectric.buildActivity(Main.class).setup();
        settle();
        assertSame(addButton, ShadowDialog.getLatestDialog());
    }

    /** The tutorial step on screen. */
    private static Dialog step() {
        settle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.tutorial_overlay) != null) {
                return d;
            }
        }
        throw new AssertionError("no tutorial step on screen");
    }

    /** The checklist item dialog on screen. */
    private static AlertDialog itemDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && d.findViewById(R.id.edit) != null) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no item dialog on screen");
    }

    /** Clicks the step's button; the tutorial then stands at the given status. */
    private void click(int button, int status) {
        step().findViewById(button).performClick();
        settle();
        assertEquals(status, status());
    }

    /** The screen that the last one started, with the last one left behind it. */
    private static <T extends Activity> ActivityController<T> open(Activity from,
            ActivityController<?> fromController, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        fromController.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(type, started).setup();
        settle();
        return c;
    }

    /** The finished screen goes; the one behind it comes back. */
    private static void back(ActivityController<?> finished, ActivityController<?> behind) {
        assertTrue(finished.get().isFinishing());
        finished.pause().stop().destroy();
        behind.restart().resume();
        settle();
    }

    @Test
    public void walksFromTheFirstStartThroughTheAppToTheEnd() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
        click(R.id.btn_start, 2); // welcome
        click(R.id.btn_next, 3); // the add button opens the type chooser
        click(R.id.btn_next, 4); // text
        ActivityController<NoteEditor> editor = open(main.get(), main, NoteEditor.class);
        click(R.id.btn_next, 5); // the text editor
        ((EditText) editor.get().findViewById(R.id.edit_note)).setText("Milk");
        editor.get().onBackPressed();
        click(R.id.btn_start, 6); // note complete
        back(editor, main);

        click(R.id.btn_next, 7); // add a checklist
        click(R.id.btn_next, 8); // checklist
        editor = open(main.get(), main, NoteEditor.class);
        ((EditText) editor.get().findViewById(R.id.edit_title)).setText("Shopping");
        click(R.id.btn_next, 9); // title
        click(R.id.btn_next, 10); // add an item
        click(R.id.btn_next, 11); // enter its text
        AlertDialog item = itemDialog();
        ((EditText) item.findViewById(R.id.edit)).setText("eggs");
        item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.btn_next, 12); // next item
        ((EditText) itemDialog().findViewById(R.id.edit)).setText("bread");
        click(R.id.btn_next, 13); // enter its text
        click(R.id.btn_next, 14); // OK
        click(R.id.btn_next, 15); // back saves
        click(R.id.btn_next, 16); // back again finishes
        back(editor, main);

        click(R.id.btn_start, 17); // checklist complete
        click(R.id.btn_next, 18); // open the checklist
        editor = open(main.get(), main, NoteEditor.class);
        click(R.id.btn_next, 19); // check off an item
        click(R.id.btn_next, 20); // edit
        click(R.id.btn_next, 21); // colour
        click(R.id.btn_next, 22); // the first colour
        click(R.id.btn_next, 23); // back saves
        click(R.id.btn_next, 24); // the editor's menu
        click(R.id.btn_next, 25); // it opens
        NoteEditorTest.clickMenuItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(),
                R.string.menu_reminder);
        ActivityController<ReminderSettings> reminder = open(editor.get(), editor,
                ReminderSettings.class);
        click(R.id.btn_next, 26); // pin to status bar
        back(reminder, editor);
        click(R.id.btn_next, 27); // back to the list
        back(editor, main);
        click(R.id.btn_start, 2000); // finished

        Cursor c = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI, null,
                "type = 16", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Shopping", c.getString(c.getColumnIndexOrThrow("title")));
        assertEquals("[V] eggs\n[ ] bread", c.getString(c.getColumnIndexOrThrow("note")).trim());
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("color_index")));
        assertEquals(128, c.getInt(c.getColumnIndexOrThrow("reminder_type")));
        c.close();
    }
}
