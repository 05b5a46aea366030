/*
 * AppWidgetProvider for widget type 1 that hands each update of its ids to NoteWidgetUpdater, with
 * RETRY_DELAY as the delay for a redraw through BuildWidgetReceiver.
 */
package com.sylalor.colornote.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The 1x1 note widget (widget type 1): the note's title, or a checklist's unchecked count.
 */
public class NoteWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        NoteWidgetUpdater.updateWidgetIds(context, appWidgetIds, 1, BuildWidgetReceiver.RETRY_DELAY);
    }
}
