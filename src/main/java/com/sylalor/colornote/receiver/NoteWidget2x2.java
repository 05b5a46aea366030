/*
 * AppWidgetProvider for widget type 2 that hands each update of its ids to NoteWidgetUpdater, with
 * RETRY_DELAY as the delay for a redraw through BuildWidgetReceiver.
 */
package com.sylalor.colornote.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The 2x2 note widget (widget type 2): the note's title and text.
 */
public class NoteWidget2x2 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        NoteWidgetUpdater.updateWidgetIds(context, appWidgetIds, 2, BuildWidgetReceiver.RETRY_DELAY);
    }
}
