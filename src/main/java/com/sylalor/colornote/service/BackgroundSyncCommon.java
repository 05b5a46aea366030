/*
 * Decides whether a local backup or a daily sync is due, using timestamps from AuthStorage and the
 * auto-backup setting from NoteSettings. It also runs one sync on the calling thread.
 * needsLocalBackup and needsDailySync are side-effect-free checks that the services call before
 * starting work. runSynchronousSync turns the callback-driven SyncService into a blocking call
 * with two CountDownLatches: one waits for the bind, the other for a SyncJobEnd event carrying
 * this request's id. It can block its caller for up to 20 seconds plus 60 minutes, so the caller
 * shown runs it from a background task.
 */
package com.sylalor.colornote.service;

import android.content.Context;

import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.sync.BackgroundSyncListener;
import com.sylalor.colornote.sync.EventRegistry;
import com.sylalor.colornote.sync.ResultCallback;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.SyncServiceListener;
import com.sylalor.colornote.sync.auth.SyncRequest;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class BackgroundSyncCommon {

    private static final Logger logger = Logger.getLogger("ColorNote.BackgroundSyncCommon");

    /**
     * True only when auto backup is enabled, at least 18 hours (64,800,000 ms) have passed since
     * the last local backup, and data was modified since then. Example: backup at T and an edit at
     * T+2h give true at T+20h, but false at T+10h.
     */
    public static boolean needsLocalBackup(Context context) {
        if (!NoteSettings.isAutoBackupEnabled(context)) {
            return false;
        }
        long lastLocalBackupTime = AuthStorage.getLastLocalBackupTime(context);
        // at least 18 hours between local backups
        if (System.currentTimeMillis() - lastLocalBackupTime < 64800000L ) {
            return false;
        }

        long lastDataChangedTime = AuthStorage.getLastModifiedTime(context);
        // Uses >= so a change stamped in the same millisecond as the backup still counts as
        // unsaved.
        if (lastDataChangedTime >= lastLocalBackupTime) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order: the 18-hour gap blocks everything, including a forced sync.
     * After that, a forced sync wins. Then three back-off rules skip the sync based on whole days
     * since the last sync and since the last data change.
     */
    public static boolean needsDailySync(Context context) {

        long lastRun = AuthStorage.getLastDailySyncTime(context);
        long now = System.currentTimeMillis();

        // at least 18 hours between daily syncs
        if (now - lastRun < 64800000L) {
            return false;
        }
        if (SyncService.shouldForceSync(context)) {
            return true;
        }

        long lastDataChanged = AuthStorage.getLastDataChangedTime(context);
        long lastSyncChanged = AuthStorage.getLastSyncTime(context);

        // Integer division truncates to whole days (86,400,000 ms each, which fits in an int). A
        // stored time of 0 gives a day count in the tens of thousands.
        long daysPassedSinceLastSync = (now - lastSyncChanged) / (1000 * 60 * 60 * 24);
        long daysPassedSinceDataChanged = (now - lastDataChanged) / (1000 * 60 * 60 * 24);

        // Checked from the widest gap down. Example: last sync 35 days ago and data changed 3 days
        // ago fails the second rule and returns false. The same sync age with a change 5 days ago
        // passes all three rules and returns true.
        if (daysPassedSinceLastSync > 50 && daysPassedSinceDataChanged < 6) {
            return false;
        }

        if (daysPassedSinceLastSync > 30 && daysPassedSinceDataChanged < 4) {
            return false;
        }

        if (daysPassedSinceLastSync > 10 && daysPassedSinceDataChanged < 2) {
            return false;
        }

        return true;
    }

    /**
     * authNoti goes to BackgroundSyncListener, and autoBackup goes into the SyncRequest. The
     * method returns silently on a bind failure, a connect timeout or a null service.
     */
    public static void runSynchronousSync(Context context, boolean authNoti, boolean autoBackup, String motive) {

        final CountDownLatch connect = new CountDownLatch(1);
        final CountDownLatch waitSync = new CountDownLatch(1);
        // One-element array lets the anonymous listener hand the service back. The latch
        // countDown/await pair makes the write visible to this thread.
        final SyncService[] services = new SyncService[1];

        logger.fine("SynchronousSync : motive=" + motive + ",auto backup=" + autoBackup + ",auth noti=" + authNoti);

        SyncServiceListener listener = new SyncServiceListener() {
            @Override
            public void onServiceConnected(SyncService service) {
                logger.fine("SynchronousSync onServiceConnected to SyncService");
                services[0] = service;
                connect.countDown();
            }
        };

        boolean result = ColorNoteApp.getInstance(context).bindSyncService(listener, BackgroundSyncCommon.class.getSimpleName());
        if (!result) {
            logger.severe("SynchronousSync bind SyncService FAILED");
            return;
        }

        try {
            // Waits at most 20 seconds for the connection and gives up without syncing on timeout.
            // After an interrupt it falls through to the null check below.
            if (!connect.await(20 * 1000, TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException ignore) {}

        SyncService service = services[0];
        if (service == null) {
            return;
        }

        final UUID requestId = UUID.randomUUID();
        BackgroundSyncListener syncListener = new BackgroundSyncListener(context, authNoti);
        SyncRequest request = new SyncRequest(requestId, motive, "BackgroundSyncService", autoBackup);
        // Fires for every SyncJobEnd event. The id comparison keeps other sync jobs from releasing
        // this caller.
        ResultCallback syncCallback = new ResultCallback() {
            @Override
            public void onResult(SyncKey key, Object result) {
                if (requestId.equals(result)) {
                    waitSync.countDown();
                }
            }
        };

        EventRegistry registry = ComponentRegistry.instance.getEventRegistry();
        // Registered before performAutoSync so an end event that arrives quickly cannot be missed.
        SyncKey key = registry.register(syncCallback, SyncEventType.SyncJobEnd);
        try {
            service.performAutoSync(request, syncListener);
            try {
                // The await result is ignored, so a 60-minute timeout ends the method the same way
                // completion does.
                waitSync.await(60, TimeUnit.MINUTES);
            } catch (InterruptedException ignore) {}
        } finally {
            // Runs even if performAutoSync throws, so the callback never outlives this call.
            registry.unregister(key);
        }

        logger.fine("SynchronousSync finished");
    }
}
