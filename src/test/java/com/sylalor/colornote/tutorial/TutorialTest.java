package com.sylalor.colornote.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.data.NoteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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
}
