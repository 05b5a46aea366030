/*
 * Schedules a JobScheduler job (id 1400) that runs a daily sync and a local backup off the main
 * thread when each is due. schedule asks for an immediate run. onStartJob launches DailySyncTask
 * on AsyncTask's pool, falling back to a private ThreadPoolExecutor if the pool rejects it. It
 * returns true so the job stays open until onPostExecute calls jobFinished. The task goes
 * foreground with notification 20 for the sync and notification 30 for the backup.
 */
package com.sylalor.colornote.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.colornote.ViewUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class DailySyncJobService extends JobService {

    private static final Logger logger = Logger.getLogger("ColorNote.DailySyncJobService");
    /**
     * Set by onStartJob and cancelled by onStopJob; only the latest task is kept.
     */
    DailySyncTask currentTask;

    /**
     * Created lazily on the first rejection and shared by every instance afterward.
     */
    public static Executor executor;
    private static ThreadFactory threadFactory;

    private static void ensureExecutor() {
        if (threadFactory == null) {
            threadFactory = new ThreadFactory() {
                private final AtomicInteger threadCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread=new Thread(r);
                    thread.setName("DailySyncJobService executor #" + threadCount.getAndIncrement());
                    return thread;
                }
            };
        }
        if (executor == null) {
            // One core thread, up to 20, idle threads dropped after 3 seconds. The
            // SynchronousQueue buffers nothing, so each task needs a free or new thread, and a
            // 21st concurrent task is rejected.
            executor = new ThreadPoolExecutor(1, 20, 3, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
        }
    }

    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobServiceName = new ComponentName(context, DailySyncJobService.class);
        // A deadline of 0 with no other constraints lets the job run right away. Scheduling the
        // same ID again replaces the pending job.
        JobInfo jobInfo = new JobInfo.Builder(1400 /* ID */, jobServiceName )
                .setOverrideDeadline(0) // as soon as possible
                .build();
        // A rejected schedule is swallowed, and no job is queued.
        try {
            jobScheduler.schedule(jobInfo);
        } catch (IllegalArgumentException ignore) {
        }
    }
    public void onCreate() {
        super.onCreate();
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        logger.fine("DailySyncJobService.onStart");
        ColorNote.logRecord("DailySyncJobService.onStart");
        currentTask = new DailySyncTask(this, params);
        try {
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            ensureExecutor();
            currentTask.executeOnExecutor(executor);
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logger.fine("DailySyncJobService.onStopJob");
        ColorNote.logRecord("DailySyncJobService.onStopJob");
        // cancel(false) only sets the cancelled flag, and doInBackground never checks it, so the
        // work runs to the end. A cancelled task gets onCancelled instead of onPostExecute, so
        // jobFinished is not called. Returning true asks for a reschedule.
        currentTask.cancel(false); // don't interrupt it!
        return true;
    }

    private static class DailySyncTask extends AsyncTask<Void, Void, Void> {
        JobService service;
        JobParameters params;

        DailySyncTask(JobService service, JobParameters params) {
            this.service = service;
            this.params = params;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Tracks whether either step went foreground, so stopForeground runs only when a
            // notification was shown.
            boolean needsSave = false;
            Context context = service;
            if (ColorNoteApp.isSyncAvailable(context)) {
                if (BackgroundSyncCommon.needsDailySync(context)) {
                    service.startForeground(20, NotificationHelper.getInstance(context).buildSyncNotification(0, 0));
                    // Blocks this worker thread until the sync ends. authNoti is true and
                    // autoBackup is false.
                    BackgroundSyncCommon.runSynchronousSync(context, true, false, "daily");
                    ColorNote.logRecord("DailySyncJobService.dailySyncJob");
                    needsSave = true;
                }
            }
            if (BackgroundSyncCommon.needsLocalBackup(context)) {
                // Switches the foreground notification to id 30 for the backup, whether or not the
                // sync ran first.
                service.startForeground(30, NotificationHelper.getInstance(context).buildAutoBackupNotification());
                BackupPaths.performLocalBackup(context);
                ColorNote.logRecord("DailySyncJobService.dailyLocalBackup");
                needsSave = true;
            }
            if (needsSave) {
                service.stopForeground(true);
            }
            logger.fine("DailySyncJobService ends : importance = " + ViewUtils.getProcessImportance(service));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // false tells JobScheduler not to reschedule.
            service.jobFinished(params, false);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
