/*
 * AppWidgetProvider that redraws its Today widgets through NoteWidgetUpdater.updateTodayWidgets.
 */
package com.sylalor.colornote.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The 2x2 Today widget: the notes with a reminder today; a tap opens the calendar.
 */
public class TodayWidget2x2 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The time is taken at each update, so the day shown is the day of the latest update.
        NoteWidgetUpdater.updateTodayWidgets(context, appWidgetIds, System.currentTimeMillis());
    }
}
