/*
 * Keeps one repeating RTC_WAKEUP alarm whose broadcast comes back to this receiver, which then
 * schedules DailySyncJobService. All three public entry points go through schedule and differ only
 * in the delay before the first firing. After that the alarm repeats about every half day.
 */
package com.sylalor.colornote.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylalor.colornote.service.DailySyncJobService;

/**
 * The repeating alarm of the daily work: each alarm schedules DailySyncJobService, which syncs and
 * backs up locally when their own rules say so.
 */
public class AutoSyncReceiver extends BroadcastReceiver {

    public static final String ACTION_AUTO_SYNC = "note.sylalor.intent.action.AUTO_SYNC";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored.
        if (ACTION_AUTO_SYNC.equals(intent.getAction())) {
            DailySyncJobService.schedule(context);
        }
    }

    /**
     * Alarms do not survive a reboot: registers again, the first run a quarter of an hour after
     * boot.
     */
    public static void registerOnBoot(Context context) {
        // For a boot at time t, the first alarm comes near t plus 15 minutes and then about every
        // half day.
        schedule(context, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
    }

    /**
     * Registers again after the clock or the time zone changed.
     */
    public static void reschedule(Context context) {
        // The first run comes half a day from now.
        schedule(context, AlarmManager.INTERVAL_HALF_DAY);
    }

    /**
     * After a failed daily sync: the next try in an hour.
     */
    public static void scheduleNext(Context context) {
        // The first run comes about an hour from now, and later runs keep the half-day interval.
        schedule(context, AlarmManager.INTERVAL_HOUR);
    }

    /**
     * setInexactRepeating lets the system shift each firing to batch alarms, so all times are
     * approximate.
     */
    static void schedule(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoSyncReceiver.class);
        intent.setAction(ACTION_AUTO_SYNC);
        // Request code 0 and the fixed action give every call the same PendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The same PendingIntent replaces the alarm set before.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                AlarmManager.INTERVAL_HALF_DAY, pi);
    }
}
