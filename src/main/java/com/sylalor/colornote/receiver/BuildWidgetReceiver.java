/*
 * Puts off a widget redraw: schedule sets a one-shot alarm that carries the widget ids and type,
 * and onReceive hands them back to NoteWidgetUpdater.updateWidgetIds.
 */
package com.sylalor.colornote.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Draws note widgets again after a delay, when the notes database could not be read the first
 * time; the retry is made once.
 */
public class BuildWidgetReceiver extends BroadcastReceiver {
    /**
     * In milliseconds, as schedule adds it to elapsedRealtime; the widget providers pass it as
     * their retry delay.
     */
    static final int RETRY_DELAY = 3000;

    public static void schedule(Context context, int[] appWidgetIds, int widgetType, int delay) {
        Intent intent = new Intent(context, BuildWidgetReceiver.class);
        intent.putExtra("appWidgetIds", appWidgetIds);
        intent.putExtra("widgetType", widgetType);
        // The widget type is also the request code, so 1x1 and 2x2 retries keep separate alarms; a
        // second retry for the same type replaces the first one and its ids through
        // FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getBroadcast(context, widgetType, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so on a sleeping device the retry runs when
        // it next wakes.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passes 0 as the delay, where the widget providers pass RETRY_DELAY; a missing type extra
        // reads as 0.
        NoteWidgetUpdater.updateWidgetIds(context, intent.getIntArrayExtra("appWidgetIds"),
                intent.getIntExtra("widgetType", 0), 0);
    }
}
