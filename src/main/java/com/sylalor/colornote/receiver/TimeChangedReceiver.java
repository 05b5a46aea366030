/*
 * Routes boot broadcasts, both the system's and the app's own, to BootJobIntentService, and every
 * other received broadcast to RenewJobIntentService, passing the intent on. scheduleStopGap sets a
 * one-shot alarm that later sends the app's own boot action back to this receiver.
 */
package com.sylalor.colornote.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylalor.colornote.service.BootJobIntentService;
import com.sylalor.colornote.service.RenewJobIntentService;

/**
 * Boot, app update and clock changes: the reminder alarms and the auto-sync alarm are set again
 * by BootJobIntentService (after boot) or RenewJobIntentService (otherwise).
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    /**
     * Because this action also takes the boot path, the alarm from scheduleStopGap runs the boot
     * work again.
     */
    public static final String ACTION_BOOT_COMPLETED = "note.sylalor.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ACTION_BOOT_COMPLETED.equals(action)) {
            BootJobIntentService.enqueueBootWork(context, intent);
        } else {
            RenewJobIntentService.enqueueRenewWork(context, intent);
        }
    }

    /**
     * The boot work could not read the database: runs it again a quarter of an hour later through
     * the app's own boot action.
     */
    public static void scheduleStopGap(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeChangedReceiver.class);
        intent.setAction(ACTION_BOOT_COMPLETED);
        // Request code 0 and the fixed action make a repeated call replace the pending retry
        // rather than add a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A one-shot RTC_WAKEUP alarm, so it wakes the device about 15 minutes from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }
}
