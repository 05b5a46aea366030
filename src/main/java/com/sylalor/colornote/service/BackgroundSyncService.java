/*
 * Runs one background sync per start request. Each kind of request (daily, power, exit, realtime
 * save, auth, exit widget, realtime notification) is encoded as a START_PARAM integer. Static
 * start helpers send the intent while holding a wake lock. onStartCommand goes foreground, then
 * takes one of three paths: it parks the intent until the SyncService bind connects, drops it when
 * more than one sync is queued, or hands it to startSync. syncQueue holds start ids whose sync was
 * requested but has not yet started. BackgroundSyncTask removes its id and stops the service in
 * onStarted, then releases the intent's wake lock through completeIntent in onFinished.
 */
package com.sylalor.colornote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.BackgroundSyncListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.sync.SyncServiceListener;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.colornote.util.WakeLockManager;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundSyncService extends Service {

    /**
     * Null until ServiceBindListener connects. startSync dereferences it, so it must be set first.
     */
    SyncService syncService;
    /**
     * Start ids of requests sent to SyncService whose sync has not reported onStarted. Its size
     * caps how many requests are accepted.
     */
    ConcurrentLinkedQueue<Integer> syncQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set on every onStartCommand from START_FLAG_REDELIVERY. It reflects only the latest start,
     * yet later completeIntent calls for earlier intents read it too.
     */
    boolean redelivered;

    /**
     * Example: "daily" becomes "daily:re" for a redelivered start.
     */
    private String withRedeliveryTag(String s) {
        if (redelivered) {
            return s + ":re";
        }
        return s;
    }

    /**
     * The value is read back in startSync (1 daily, 2 exit, 3 realtime save, 4 power, 5 exit
     * widget, 6 auth, 7 realtime notification). The wake lock taken here is released through
     * completeIntent.
     */
    private static void sendStartIntent(Context context, int id) {
        Intent intent = new Intent(context, BackgroundSyncService.class);
        intent.putExtra("START_PARAM", id);
        WakeLockManager.startServiceWithWakeLock(context, intent);
    }

    /**
     * Daily and power starts are sent only when needsDailySync agrees; every other start is sent
     * unconditionally.
     */
    public static void startDailySync(Context context) {
        if (BackgroundSyncCommon.needsDailySync(context)) {
            sendStartIntent(context, 1);
        }
    }

    public static void startAuthSync(Context context) {
        sendStartIntent(context, 6);
    }

    public static void startExitSync(Context context) {
        sendStartIntent(context, 2);
    }

    public static void startRealtimeSave(Context context) {
        sendStartIntent(context, 3);
    }

    public static void startExitWidgetSync(Context context) {
        sendStartIntent(context, 5);
    }

    public static void startPowerSync(Context context) {
        if (BackgroundSyncCommon.needsDailySync(context)) {
            sendStartIntent(context, 4);
        }
    }

    /**
     * Stops the whole service only when no sync is queued; otherwise it keeps running for the
     * queued work.
     */
    private void stopIfIdle() {
        if (syncQueue.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Holds the newest start that arrived before the bind connected; only one is kept.
     */
    Intent pendingIntent;
    int pendingStartId;

    /**
     * Maps START_PARAM to a motive and to the authNoti flag of its BackgroundSyncTask. Only param
     * 1 (daily) marks the request as autoSync. Returns false without sending anything for an
     * unknown value.
     */
    public boolean startSync(Intent intent, int startId) {

        boolean autoSync = false;
        BackgroundSyncTask syncTask;
        String motive;
        UUID id = UUID.randomUUID();

        // An intent without the extra is treated as a daily sync.
        int start_param = intent.getIntExtra("START_PARAM", 1);
        if (start_param == 1) {
            autoSync = true;
            syncTask = new BackgroundSyncTask(intent, true, startId);
            motive = "daily";
        } else if (start_param == 4) {
            syncTask = new BackgroundSyncTask(intent, true, startId);
            motive = "power";
        } else if (start_param == 2) {
            syncTask = new BackgroundSyncTask(intent, true, startId);
            motive = "exit";
        } else if (start_param == 3) {
            syncTask = new BackgroundSyncTask(intent, false, startId);
            motive = "realtime_save";
        } else if (start_param == 6) {
            syncTask = new BackgroundSyncTask(intent, false, startId);
            motive = "auth";
        } else if (start_param == 5) {
            syncTask = new BackgroundSyncTask(intent, true, startId);
            motive = "exit_widget";
        } else if (start_param == 7) {
            syncTask = new BackgroundSyncTask(intent, true, startId);
            motive = "realtime_noti";
        } else {
            ColorNote.logError("BackgroundSyncSergvice : invalid start param");
            return false;
        }
        motive = withRedeliveryTag(motive);
        SyncRequest request = new SyncRequest(id, motive, "BackgroundSyncService", autoSync);
        syncService.performAutoSync(request, syncTask);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialization must come first because the bind below goes through the ColorNoteApp
        // instance.
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }

        // The outcome is remembered so every later onStartCommand can bail out.
        boolean result = ColorNoteApp.getInstance(this).bindSyncService(new ServiceBindListener(), BackgroundSyncService.class.getSimpleName());
        if (result == false) {
            ColorNote.logError("BackgroundSyncService bind SyncService FAILED");
            bindFailed = true;
        } else {
            bindFailed = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ColorNote.logInfo("BackgroundSyncService onDestory : importance = " + ViewUtils.getProcessImportance(this));
    }

    /**
     * Releases the wake lock only when the most recent start was not a redelivery.
     */
    void completeIntent(Intent intent) {

        if (!redelivered) {
            WakeLockManager.releaseFromIntent(intent);
        }
    }

    boolean bindFailed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ColorNote.logRecord("Background sync service started : " + (intent == null) + " : " + startId);

        // Goes foreground before any early return, including for a null intent.
        startForeground(20, NotificationHelper.getInstance(this).buildSyncNotification(0, 0));
        ColorNote.logInfo("BackgroundSyncService startForeground importance=" + ViewUtils.getProcessImportance(this));

        // A null intent is reported and then ends as not sticky.
        if (intent == null) {
            ColorNote.logError("BackgroundSyncService intent error");
            ReportBuilder builder = Reporter.newReport();
            builder.error("BACKGROUND_NULL_INTENT");
            builder.setParam("Queue:" + syncQueue.size());
            builder.send();
            stopIfIdle();
            return START_NOT_STICKY;
        }

        int param = intent.getIntExtra("START_PARAM", 1);

        if ((flags & START_FLAG_REDELIVERY) != 0) {
            ReportBuilder builder = Reporter.newReport();
            builder.once();
            builder.debug("BackgroundSyncService: Service Redelivered");
            builder.setParam("isLastSyncNotCompleted:" + AuthStorage.isLastSyncNotCompleted(this) + ":" + param);
            builder.send();
            redelivered = true;
        } else {
            redelivered = false;
        }

        if (bindFailed) {
            ReportBuilder builder = Reporter.newReport();
            builder.error("BIND SERVICE FAILED");
            builder.setParam("Queue:" + syncQueue.size());
            builder.send();
            completeIntent(intent);
            stopIfIdle();
            return START_NOT_STICKY;
        }

        // Until the bind connects, any older parked intent has its wake lock released and its
        // start id stopped. The new one is parked instead. START_REDELIVER_INTENT asks the system
        // to deliver it again if the process dies.
        if (syncService == null) {

            // if there is old intent, complete it
            if (pendingIntent != null) {
                completeIntent(pendingIntent);
                stopSelf(pendingStartId);
            }

            pendingIntent = intent;
            pendingStartId = startId;

            return START_REDELIVER_INTENT;
        }

        // Allows at most two queued syncs. Example: with ids 4 and 5 queued, start 6 is released
        // and ignored.
        if (syncQueue.size() > 1) {
            ColorNote.logInfo("SyncQueue size = " + syncQueue.size() + " sync request ignored");
            completeIntent(intent);
            stopIfIdle();
            return START_NOT_STICKY;
        }

        boolean result = startSync(intent, startId);
        if (!result) {
            ReportBuilder builder = Reporter.newReport();
            builder.error("BACKGROUND_SYNC_ILLEGAL_ARGUMENT");
            builder.setContent("INVALID_START_PARAM");
            builder.setParam("Queue:" + syncQueue.size());
            builder.send();
            completeIntent(intent);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // Added after startSync returns, so only accepted requests count toward the cap.
        syncQueue.add(startId);

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores the connected service and replays a parked intent through startSync. That replayed
     * start is not added to syncQueue.
     */
    private class ServiceBindListener implements SyncServiceListener {

        @Override
        public void onServiceConnected(SyncService service) {
            ColorNote.logInfo("SyncService onServiceConnected");
            syncService = service;
            if (pendingIntent != null) {
                startSync(pendingIntent, pendingStartId);
                pendingIntent = null;
            }
        }
    }

    public class BackgroundSyncTask extends BackgroundSyncListener {

        final int startId;
        Intent intent;

        public BackgroundSyncTask(Intent intent, boolean authNoti, int startId) {
            super(BackgroundSyncService.this, authNoti);
            this.startId = startId;
            this.intent = intent;
        }

        @Override
        public void onStarted() {

            super.onStarted();
            // With the queue empty, stopSelf() stops the service outright. Otherwise
            // stopSelf(startId) stops it only if no newer start has arrived since this one.
            syncQueue.remove(Integer.valueOf(startId));
            if (syncQueue.isEmpty()) {
                ColorNote.logRecord("BackgroundSyncService stopSelf : SyncQueue is empty");
                BackgroundSyncService.this.stopSelf();
            } else {
                ColorNote.logRecord("BackgroundSyncService stopSelf : " + startId);
                BackgroundSyncService.this.stopSelf(startId);
            }
        }

        @Override
        public void onFinished() {
            ColorNote.logInfo("BackgroundSyncService onInit : " + startId);
            super.onFinished();
            // The wake lock is held until the sync finishes, even though the service was already
            // allowed to stop in onStarted.
            BackgroundSyncService.this.completeIntent(intent);
        }
    }
}
