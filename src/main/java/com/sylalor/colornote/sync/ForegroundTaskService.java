/*
 * Runs submitted actions one at a time on a background thread while the service stays in the
 * foreground with a notification and a wake lock. schedule wraps each action in a
 * PendingNotification and adds it to pendingTasks. It enters the foreground only if the service is
 * not already there, then submits a runnable to the executor. When a runnable ends it removes its
 * entry, and the one that empties the list takes the service out of the foreground and releases
 * the wake lock. pendingTasks and inForeground are guarded by the service's own monitor, which
 * every method touching them synchronizes on.
 */
package com.sylalor.colornote.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sylalor.colornote.ApplicationReporter;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.colornote.util.WakeLockManager;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import lib.android.app.service.ServiceBinder;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes a background task with Notification (WakeLock).
 */
public class ForegroundTaskService  extends Service {

    private ExecutorService executor;
    private Reporter reporter;

    /**
     * Tasks submitted and not yet finished; while this list is non-empty the service stays in the
     * foreground.
     */
    private ArrayList<PendingNotification> pendingTasks = new ArrayList<>();

    /**
     * Id of the one wake lock taken on entering the foreground; later tasks share it, and it is
     * released once, when the last pending task ends.
     */
    int wakeLockId;
    boolean inForeground;
    boolean destroyed;

    /**
     * Process-wide flags: a second onCreate in the same process sends a one-time critical report
     * that carries the other two flags.
     */
    static boolean foregroundCreated;
    static boolean serviceDestroyed;
    static boolean serviceUnbound;

    private synchronized void setInForeground(boolean value) {
        inForeground = value;
    }

    void acquireWakeLock() {
        wakeLockId = WakeLockManager.acquireWakeLock(this, 1200000L, "ForegroundTaskService");
        ColorNote.log("ForegroundTaskService: WakeLock acquired");
    }

    /**
     * Only the task that triggers the transition gets onStart; tasks scheduled while the service
     * is already in the foreground get no onStart.
     */
    synchronized void enterForeground(final PendingNotification pending) {
        acquireWakeLock();

        ColorNote.log("ForegroundTaskService: entering foreground. importance = " + ViewUtils.getProcessImportance(this));
        startForeground(pending.id, pending.notification);
        setInForeground(true);
        ColorNote.log("ForegroundTaskService: entered foreground. importance = " + ViewUtils.getProcessImportance(this));
        if (pending.listener != null) {
            pending.listener.onStart();
        }
    }

    synchronized void startForegroundIfNeeded(final PendingNotification pending) {
        if (inForeground) return;
        enterForeground(pending);
    }

    /**
     * Called with the last task to finish, so that task's listener gets onCancel here and onFinish
     * through releaseWakeLock before the runnable calls onFinished; stopForeground(true) also
     * removes the foreground notification.
     */
    synchronized void exitForeground(PendingNotification pending) {
        if (pending.listener != null) {
            pending.listener.onCancel();
        }
        ColorNote.log("ForegroundTaskService: foreground state exiting - before importance = " + ViewUtils.getProcessImportance(this));
        stopForeground(true);
        NotificationHelper.getInstance(this).cancelNotification(pending.id);
        setInForeground(false);
        releaseWakeLock(pending);
        ColorNote.log("ForegroundTaskService: foreground state exiting - after importance = " + ViewUtils.getProcessImportance(this));
    }

    Runnable createTaskRunnable(final PendingNotification pending) {
        return new Runnable() {
            @Override
            public void run() {
                // The finally block runs even when the action throws, so a failing task still
                // leaves the list; the exception goes into the Future that submit returns, which
                // is not kept.
                try {
                    pending.action.run();
                } finally {
                    synchronized (ForegroundTaskService.this) {
                        pendingTasks.remove(pending);
                        // Example: tasks A and B are scheduled back to back; when A ends the list
                        // still holds B, so the service stays in the foreground, and only B's
                        // completion calls exitForeground.
                        if (pendingTasks.isEmpty()) {
                            exitForeground(pending);
                        }
                    }
                    // onFinished runs outside the monitor, after any foreground exit has
                    // completed.
                    if (pending.listener != null) {
                        pending.listener.onFinished();
                    }
                }
            }
        };
    }

    void notifyTaskScheduled(PendingNotification pending) {
        ColorNote.log("ForegroundTaskService: scheduled a task in background executor thread");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        reporter = ApplicationReporter.getReporter();
        if (!foregroundCreated) {
            foregroundCreated = true;
        } else {
            ReportBuilder builder = reporter.buildEvent();
            builder.once();
            builder.critical("Foreground Task Service created again");
            builder.setParam("destroyed:" + serviceDestroyed + ",unbinded:" + serviceUnbound);
            builder.send();
        }
        // Each instance gets its own single-thread executor, so its tasks run strictly in
        // submission order.
        executor = Executors.newSingleThreadExecutor();
        inForeground = false;
        destroyed = false;
        ColorNote.log("ForegroundTaskService: onCreated");
    }

    @Override
    public void onDestroy() {
        ColorNote.log("ForegroundTaskService: onDestroying");
        try {
            // shutdown lets already submitted tasks finish but accepts no new ones.
            executor.shutdown();
            reporter = null;
        } finally {
            super.onDestroy();
            destroyed = true;
            serviceDestroyed = true;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        serviceUnbound = true;
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    void releaseWakeLock(PendingNotification pending) {
        // The listener gets onFinish before the shared wake lock is released.
        final SyncListener l = pending.listener;
        if (l != null) {
            l.onFinish();
        }
        ColorNote.log("ForegroundTaskService: WakeLock releasing");
        WakeLockManager.releaseById(wakeLockId);
    }

    public void schedule(int notificationId, Notification notification, Runnable action,
                         SyncCallback cb) {
        if (destroyed) {
            ReportBuilder builder = Reporter.buildGlobalEvent();
            builder.error("SCHEDULE CALLED AFTER DESTROYED");
            builder.withStackTrace();
            builder.send();
        }
        // A session with a null id ends scheduling after a report, so nothing is added, shown or
        // submitted.
        ProcessSession schedule = ProcessSession.create();
        UUID taskUUID = schedule.sessionId;
        if (taskUUID == null) {
            ReportBuilder builder = reporter.buildEvent();
            builder.error("ForegroundTaskSchedule.create()");
            builder.setContent("taskUUID is null");
            builder.setParam("");
            builder.send();
            return;
        }
        PendingNotification pending = new PendingNotification(taskUUID, notificationId, notification, action, cb);
        // The entry is added before the runnable is submitted, so the runnable always finds its
        // own entry to remove and the emptiness check counts it.
        synchronized (this) {
            pendingTasks.add(pending);
        }
        startForegroundIfNeeded(pending);
        Runnable task = createTaskRunnable(pending);
        executor.submit(task);
        notifyTaskScheduled(pending);
    }
}
