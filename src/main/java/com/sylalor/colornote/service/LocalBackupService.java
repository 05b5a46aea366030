/*
 * Performs one local backup on an AsyncTask while in the foreground with notification 30.
 * startBackup sends the intent only when needsLocalBackup allows it. onStartCommand releases the
 * start intent's wake lock right after launching the task. The task holds its own 4-minute wake
 * lock from onPreExecute until onPostExecute, which stops the foreground state, stops the service
 * and releases that lock.
 */
package com.sylalor.colornote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.colornote.util.WakeLockManager;

import java.util.logging.Logger;

public class LocalBackupService extends Service {

    private static final Logger logger = Logger.getLogger("ColorNote.LocalBackupService");

    public static void startBackup(Context context) {
        if (!BackgroundSyncCommon.needsLocalBackup(context)) {
            return;
        }
        Intent intent = new Intent(context, LocalBackupService.class);
        WakeLockManager.startServiceWithWakeLock(context, intent);
    }

    void completeIntent(Intent intent) {
        WakeLockManager.releaseFromIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Goes foreground before the null check, so even a null start is shown briefly before
        // stopping.
        startForeground(30, NotificationHelper.getInstance(this).buildAutoBackupNotification());

        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        BackupTask task = new BackupTask();
        task.execute();
        // Released immediately after execute, because the backup is covered by the wake lock the
        // task acquires in onPreExecute.
        completeIntent(intent);

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class BackupTask extends AsyncTask<String, Integer, Long> {

        /**
         * Holds the id returned by acquireWakeLock, not the service start id.
         */
        int startId;
        @Override
        protected Long doInBackground(String... params) {
            BackupPaths.performLocalBackup(LocalBackupService.this);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {

            LocalBackupService.this.stopForeground(true);
            // stopSelf() without an id stops the service even if other starts arrived during the
            // backup.
            LocalBackupService.this.stopSelf();
            WakeLockManager.releaseById(startId);
            logger.fine("LocalBackupService: complete importance=" + ViewUtils.getProcessImportance(LocalBackupService.this));
        }

        @Override
        protected void onPreExecute() {

            logger.fine("LocalBackupService: start importance=" + ViewUtils.getProcessImportance(LocalBackupService.this));
            // 240,000 ms caps the lock at four minutes if onPostExecute never runs.
            startId = WakeLockManager.acquireWakeLock(LocalBackupService.this, 240000L /* 4 minutes */, "SdBackup:Task");
            logger.fine("LocalBackupService: start importance=" + ViewUtils.getProcessImportance(LocalBackupService.this));
        }
    }
}
