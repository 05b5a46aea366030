/*
 * Reschedules auto sync and renews alarms as JobIntentService work under job id 1000, queued
 * through enqueueRenewWork. onHandleWork passes the intent's action to runRenewTasks. A null
 * content resolver or an SQLiteException is reported, and the work then ends.
 */
package com.sylalor.colornote.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import androidx.core.app.JobIntentService;

import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.receiver.AutoSyncReceiver;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.logging.Logger;

public class RenewJobIntentService extends JobIntentService {

    private static final Logger logger = Logger.getLogger("ColorNote.RenewJobIntentService");

    public static void enqueueRenewWork(Context context, Intent intent) {
        // Exceptions from enqueueWork propagate to the caller.
        JobIntentService.enqueueWork(context, RenewJobIntentService.class, 1000, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        logger.fine("RenewJobIntentService.onHandleWork: " + intent.getAction());

        runRenewTasks(this, intent.getAction());
    }

    @Override
    public boolean onStopCurrentWork() {
        // true asks the system to run the work again after it is stopped.
        return true; // let the OS know to re-schedule the job again later.
    }

    void runRenewTasks(Context context, String intentAction) {
        ContentResolver resolver = context.getContentResolver();
        // Without a resolver, the method reports and returns before touching any schedule.
        if (resolver == null) {
            ReportBuilder builder = Reporter.newReport();
            builder.error("RENEWALARM CONTENT RESOLVER ERROR");
            builder.send();
            return;
        }
        try {
            // An SQLiteException from reschedule skips renewAlarms.
            AutoSyncReceiver.reschedule(context);
            AlarmScheduler.renewAlarms(context);
            logger.fine("RenewJobIntentService.Completed");
        } catch (SQLiteException e) {

            // The report includes whether the database file exists and which action triggered the
            // work.
            boolean dbExists = context.getDatabasePath("colornote.db").exists();
            logger.severe("RenewJobIntentService : Can't schedule alarms" + intentAction);
            ReportBuilder builder = Reporter.newReport();
            builder.error("RENEWALARM SERVICE:DB");
            builder.setThrowable(e);
            builder.setParam("db:" + dbExists + ",action:" + intentAction);
            builder.send();
        }
    }
}
