/*
 * Runs boot-time rescheduling as JobIntentService work. enqueueBootWork queues the intent under
 * job id 1100, and onHandleWork passes its action to runBootTasks on the work thread, which renews
 * alarms and registers auto sync. A database failure is reported along with whether the database
 * file exists; for the two boot-completed actions, it also schedules a follow-up through
 * TimeChangedReceiver.scheduleStopGap.
 */
package com.sylalor.colornote.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import androidx.core.app.JobIntentService;

import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.receiver.AutoSyncReceiver;
import com.sylalor.colornote.receiver.TimeChangedReceiver;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.logging.Logger;

public class BootJobIntentService extends JobIntentService {

    private static final Logger logger = Logger.getLogger("ColorNote.BootJobIntentService");

    /**
     * An IllegalArgumentException from enqueueWork is reported once and swallowed, so the work is
     * simply not queued.
     */
    public static void enqueueBootWork(Context context, Intent intent) {
        try {
            JobIntentService.enqueueWork(context, BootJobIntentService.class, 1100, intent);
        } catch (IllegalArgumentException e) {
            ReportBuilder builder = Reporter.newReport();
            builder.once();
            builder.critical("Bootjob Enque Work");
            builder.setThrowable(e);
            builder.send();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        logger.fine("BootJobIntentService: " + intent.getAction());

        runBootTasks(this, intent.getAction());
    }

    void runBootTasks(Context context, String intentAction) {

        try {

            // Steps run in this order, and an SQLiteException from any of them skips the rest.
            AlarmScheduler.renewOnBoot(context);
            AutoSyncReceiver.registerOnBoot(context);
            AlarmScheduler.renewAlarms(context);
            logger.fine("BootJobIntentService completed");

        } catch (SQLiteException e) {
            logger.severe("Can't schedule alarms, job delayed" + intentAction);

            // Records whether the database file exists at all.
            boolean dbExists = context.getDatabasePath("colornote.db").exists();

            ReportBuilder builder = Reporter.newReport();
            builder.error("RENEW ON BOOT:DB:");
            builder.setThrowable(e);
            builder.setParam("dbexists:" + dbExists + ",AppHolder is ColorNote=" + ColorNoteApp.getInstance(context).isColorNote() + ",action=" + intentAction);
            builder.send();

            // Only these two actions schedule the follow-up; any other action is just reported.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction) ||
                "note.sylalor.intent.action.BOOT_COMPLETED".equals(intentAction)) {
                TimeChangedReceiver.scheduleStopGap(context);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes sure the app is set up before onHandleWork uses it.
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }
    }
}
