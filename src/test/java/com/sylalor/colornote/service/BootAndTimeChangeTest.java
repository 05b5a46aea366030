/*
 * Checks that the boot-completed and time-changed broadcasts lead to reminder alarms being set
 * again. Each broadcast, once the main looper runs, must leave a pending JobScheduler job under
 * the id asserted here. The test then runs the matching job service's onHandleWork directly. It
 * looks among ShadowAlarmManager's scheduled alarms for one at the note's reminder time. The
 * reminder moves by a minute between the two steps, so the second alarm must come from the row as
 * it stands then.
 */
package com.sylalor.colornote.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class BootAndTimeChangeTest {

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private static boolean alarmAt(Context context, long time) {
        // Only the exact trigger time is matched, so an alarm at a rounded or shifted time would
        // not count.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == time) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootAndTimeChangeBroadcastsRenewTheReminderAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // One hour ahead keeps the reminder in the future through both steps.
        long reminder = System.currentTimeMillis() + 3600000L;
        ContentValues v = TestNotes.values(0, 1, "Dentist", null);
        v.put("reminder_type", 32);
        v.put("reminder_date", reminder);
        Uri note = TestNotes.insert(context, v);

        // Boot: the receiver queues the boot work, which sets the reminder's alarm again.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        context.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast only schedules the work; job 1100 pending shows the receiver queued it.
        assertNotNull(jobs.getPendingJob(1100));
        // Scheduled jobs do not run by themselves in Robolectric, so the work is run directly with
        // the same boot intent.
        Robolectric.buildService(BootJobIntentService.class).create().get().onHandleWork(boot);
        assertTrue(alarmAt(context, reminder));

        // The clock changed: the renew work sets the alarm for the reminder as it now stands.
        ContentValues later = new ContentValues();
        // Moving the date by 60000 ms gives the second alarm a time that the boot step never set.
        later.put("reminder_date", reminder + 60000L);
        context.getContentResolver().update(note, later, null, null);
        Intent timeSet = new Intent(Intent.ACTION_TIME_CHANGED);
        context.sendBroadcast(timeSet);
        shadowOf(Looper.getMainLooper()).idle();
        // The time change queues job 1000, a different job from the boot one.
        assertNotNull(jobs.getPendingJob(1000));
        Robolectric.buildService(RenewJobIntentService.class).create().get().onHandleWork(timeSet);
        assertTrue(alarmAt(context, reminder + 60000L));
    }
}
