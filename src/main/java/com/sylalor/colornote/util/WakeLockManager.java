/*
 * Hands out numbered partial wake locks and releases them by number. Each stored lock sits in a
 * static map keyed by a positive id. acquireWakeLock and startServiceWithWakeLock both take a new
 * id and store the lock while holding the map's monitor, and releaseById or releaseFromIntent
 * removes it. startServiceWithWakeLock writes the id into the service intent so the started
 * service can release the lock.
 */
package com.sylalor.colornote.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class WakeLockManager {
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Ids start at 1 and are never 0, which marks no lock.
     */
    private static int wakeLockId = 1;
    private static int nextWakeLockId() {
        int id = wakeLockId++;
        // On overflow the counter restarts at 1. Example: at Integer.MAX_VALUE that value is
        // returned and the counter wraps negative, so it is reset to 1.
        if (wakeLockId <= 0) {
            wakeLockId = 1;
        }
        return id;
    }

    /**
     * The id is returned even when no lock was stored; releasing it later only logs an error.
     */
    public static int acquireWakeLock(Context context, long timeout, String tag) {
        synchronized(wakeLocks) {
            int id = nextWakeLockId();
            acquireAndStore(context, id, timeout, tag);
            return id;
        }
    }

    public static boolean releaseFromIntent(Intent intent) {
        // An intent without the extra yields 0, which releases nothing and returns false.
        int wakeLockId = intent.getIntExtra("wakelockmanager.wakelockid", 0);
        return releaseById(wakeLockId);
    }

    /**
     * Returns false only for id 0. Any other id returns true, whether or not a lock was found.
     */
    public static boolean releaseById(int id) {
        if (id == 0) return false;
        synchronized(wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
            } else {
                ColorNote.logError("No active wake lock id #" + id);
            }
            return true;
        }
    }

    public static ComponentName startServiceWithWakeLock(Context context, Intent intent) {
        synchronized(wakeLocks) {
            int id = nextWakeLockId();
            intent.putExtra("wakelockmanager.wakelockid", id);

            // The id is in the intent before the start. The lock, tagged with the component name
            // and timed out after 60000 ms, is taken only if the start returned a component.
            ComponentName componentName = PlatformCompat.startForegroundService(context, intent);
            if (componentName != null) {
                acquireAndStore(context, id, 60000, componentName.flattenToShortString());
                return componentName;
            }
            return null;
        }
    }

    /**
     * Callers must hold the wakeLocks monitor, because this writes the map unsynchronized. The
     * lock is not reference counted, so one release frees it, and the timeout frees it if nobody
     * does; the map entry stays until releaseById. A SecurityException is ignored, and then
     * nothing is stored.
     */
    private static void acquireAndStore(Context context, int id, long timeout, String tag) {
        try {
            PowerManager service = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (service != null) {
                PowerManager.WakeLock wakeLock = service.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + tag);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(timeout);

                wakeLocks.put(id, wakeLock);
            } else {
                ReportBuilder report = Reporter.newReport();
                report.error("!! WAKE LOCK POWER SERVICE NULL");
                report.once();
                report.send();
            }
        } catch (SecurityException e) {

        }
    }
}
