/*
 * Runs DailySyncJobService's job three times under different auto-backup settings and counts
 * backup files through BackupPaths after each run. The executor override runs AsyncTask work
 * inline, so a run's backup is finished once the main looper has been idled. The runs build on
 * each other: off, then on with no earlier backup, then on again right after that backup.
 */
package com.sylalor.colornote.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.NoteSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class DailySyncJobServiceTest {

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private static int runDailyJob(Context context) {
        DailySyncJobService service = Robolectric.buildService(DailySyncJobService.class).create().get();
        // onStartJob gets null job parameters.
        service.onStartJob(null);
        // Idling delivers the task's main-thread steps, after which the count of backups is final.
        shadowOf(Looper.getMainLooper()).idle();
        return new BackupPaths(context).listBackups().size();
    }

    @Test
    public void autoBackupRunsOnlyWhenItsRuleSaysSo() {
        Context context = RuntimeEnvironment.getApplication();
        // Running tasks on the calling thread makes each job finish inside runDailyJob instead of
        // on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Inserting a note gives the second run changed notes to back up.
        TestNotes.insert(context, 0, 1, "Shopping", null);
        shadowOf(Looper.getMainLooper()).idle();

        // Auto backup switched off: nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NoteSettings.AUTO_BACKUP, false).commit();
        assertEquals(0, runDailyJob(context));

        // On, never backed up and notes changed: one backup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NoteSettings.AUTO_BACKUP, true).commit();
        assertEquals(1, runDailyJob(context));

        // Again within 18 hours: no second one.
        assertEquals(1, runDailyJob(context));
    }
}
