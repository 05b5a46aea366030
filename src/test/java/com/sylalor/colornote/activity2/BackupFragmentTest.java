/*
 * Checks the backup list end to end: one note is stored, two backups are made, and SyncActivity is
 * started with the backup intent so that BackupFragment fills R.id.sync_container. Each of the two
 * rows must show today's date, a count of one note, both location markers and text colours
 * readable on the row, and together the rows must carry both backup type labels.
 */
package com.sylalor.colornote.activity2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.activity.MainTest;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.sync.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    /**
     * Reads the text of the view with that id inside a list row; throws ClassCastException if that
     * view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void backupListShowsEachBackupWithItsDate() {
        Context context = RuntimeEnvironment.getApplication();
        TestNotes.insert(context, 0, 1, "Shopping", null);
        // Two backups are made from the one note, hence two rows below, each with a count of 1.
        BackupPaths.createBackup(context);
        BackupPaths.performLocalBackup(context);

        // SyncActivity binds the sync service, as it does on a device.
        SyncService service = Robolectric.setupService(SyncService.class);
        // Makes a bindService call for SyncService connect to this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class,
                NoteIntents.createBackupIntent(context)).setup().get();
        // Runs pending main-thread work so the fragment has filled its list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        BackupFragment fragment = (BackupFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.sync_container);
        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Both rows are expected to show this date, so the test assumes the backups and the check
        // fall on the same day.
        String today = DateFormatHelper.getInstance(context).formatDate(System.currentTimeMillis());
        Set<String> types = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            // Builds each row straight from the adapter rather than reading a child view of the
            // list.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(today, text(row, android.R.id.text1));
            assertEquals("1", text(row, R.id.count));
            // Each backup is written to the app's own folder and to the external one.
            assertEquals(View.VISIBLE, row.findViewById(R.id.internal).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.sdcard).getVisibility());
            types.add(text(row, android.R.id.text2));
            // The type label's own colours (white, yellow) are meant for a dark row.
            int background = ((ColorDrawable) row.getBackground()).getColor();
            for (int id : new int[] {android.R.id.text1, android.R.id.text2, R.id.count}) {
                int color = ((TextView) row.findViewById(id)).getCurrentTextColor();
                MainTest.assertLightOn(color, background);
            }
        }
        // Compared as a set, so the check does not depend on which row carries which type.
        assertEquals(new HashSet<String>(Arrays.asList("Manual backup", "Auto backup")), types);
    }
}
