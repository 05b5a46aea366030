/*
 * Fires the reminders due at the current time through AlarmScheduler whenever a broadcast arrives.
 */
package com.sylalor.colornote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.ColorNoteApp;

/**
 * Target of the reminder alarm: shows the notes that are due and sets the next alarm.
 */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * onReceive does not compare the action, so any broadcast delivered here fires the due alarms.
     */
    public static final String ACTION_ALARM = "note.sylalor.intent.action.REMINDER_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can start a fresh process, so the app is initialized here before
        // AlarmScheduler uses it.
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(context);
        }
        AlarmScheduler.fireDueAlarms(context, System.currentTimeMillis());
    }
}
