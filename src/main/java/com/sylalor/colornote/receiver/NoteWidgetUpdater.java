/*
 * Builds the RemoteViews shown by the app's home-screen widgets: a 1x1 and a 2x2 view of a single
 * note, and a 2x2 list of the notes for a given day. Callers pass widget ids, which WidgetStore
 * maps to a note id and widget type; buildNoteViews loads that note through NoteQuery and hands
 * its fields to buildWidgetViews. buildWidgetViews then chooses a layout and fills it with text,
 * tinted background bitmaps and tap PendingIntents. The refresh and update methods find the
 * affected widgets and push the views through AppWidgetManager. When the database cannot be read,
 * they send an error report, show a blank view, or schedule a later retry.
 */
package com.sylalor.colornote.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.NoteWidgetConfigure;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.data.IntPair;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.data.WidgetStore;
import com.sylalor.colornote.notetype.ChecklistNoteType;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class NoteWidgetUpdater {

    /**
     * Returns an empty themed layout with no note data, used as a fallback when a note view could
     * not be built. Type 1 gets the 1x1 layout with a background drawn in the color for value 8;
     * type 2 gets the 2x2 layout themed with value 8. Any other type returns null.
     */
    public static RemoteViews createWidgetViews(Context context, int widgetType) {
        Resources res = context.getResources();
        RemoteViews views = null;
        if (widgetType == 1) {
            int color = ThemeManager.getInstance(context).getWidgetBackgroundColor(8);
            views = new RemoteViews(context.getPackageName(), R.layout.widget_note_1x1);
            views.setImageViewBitmap(android.R.id.background, createBackgroundBitmap(res, 0, 0,
                    color, NoteSettings.getWidgetAlpha(context)));
        } else if (widgetType == 2) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_note_2x2);
            applyTheme(context, views, false, 8);
        }

        return views;
    }

    /**
     * Looks up the note bound to appWidgetId and builds its views. If no note is bound (id 0) or
     * the query finds no row, the empty title and body, color 8 and zero flags below are used, so
     * a widget is still rendered. The cursor is closed after its first row is read.
     */
    public static RemoteViews buildNoteViews(Context context, int appWidgetId, int widgetType) {
        final WidgetStore widgetDb = WidgetStore.getInstance(context);
        long id = widgetDb.getNoteIdByWidget(appWidgetId);

        String title = "";
        String body = "";
        int type = 0;
        int color = 8;
        boolean secured = false;
        int status = 0;
        int locked = 0;

        if (id != 0) {
            Cursor c = NoteQuery.queryNote(context,
                    ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI, id));
            if (c != null) {
                if (c.moveToFirst()) {
                    NoteItem n = new NoteItem(c);

                    title = n.getTitle();
                    body = n.getContent();
                    color = n.getColor();
                    // The id is taken from the row itself, so the tap intent uses the id the query
                    // returned.
                    id = n.getId();
                    type = n.getType();
                    secured = n.isLocked();
                    status = n.getDeletedState();
                    locked = n.getLocked();
                }
                c.close();
            }
        }

        return buildWidgetViews(context, appWidgetId, widgetType, id, title, body, color, type,
                secured, status, locked);
    }

    // builds the view according to the widgetType parameter
    static RemoteViews buildWidgetViews(Context context, int appWidgetId, int widgetType, long noteId, String title,
            String body, int color, int type, boolean secured, int status, int locked) {
        // Type 1 picks the 1x1 layout (the list variant when type is 16), sizes it, then fills it.
        // Type 2 uses the 2x2 layout. Any other type throws, so callers must pass only the values
        // getWidgetType returns as non-zero.
        RemoteViews views = null;
        if (widgetType == 1) {
            if (type == 16) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_note_1x1_list);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_note_1x1);
            }
            // When the launcher reports widget size options, padding is derived from them in dp
            // and converted to pixels. Otherwise the text is capped at a fixed 64dp box.
            if (ThemeUtils.supportsWidgetOptions()) {
                Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                if (type == 16) {
                    // The number container's top padding is half the height-width gap less 11dp.
                    // For example, maxHeight 110 and minWidth 70 give (40 / 2) - 11 = 9dp; a
                    // negative result resets the padding to 0.
                    int paddingTop = ((maxHeight - minWidth) / 2) - 11;
                    if (paddingTop >= 0) {
                        views.setViewPadding(R.id.number_container, 0, ViewUtils.dpToPx(context, paddingTop), 0,
                                0);
                    } else {
                        views.setViewPadding(R.id.number_container, 0, 0, 0, 0);
                    }
                }
                // Half the difference is padded on both sides of the portrait container. With
                // maxHeight 110 and minWidth 70 this is 20dp top and bottom; no padding is set
                // when the result is 0 or less.
                int paddingTop = (maxHeight - minWidth) / 2;
                if (paddingTop > 0) {
                    paddingTop = ViewUtils.dpToPx(context, paddingTop);
                    views.setViewPadding(R.id.text_container_port, 0, paddingTop, 0, paddingTop);
                }
                // The landscape container works the same way across the width. maxWidth 150 and
                // minHeight 70 give 40dp left and right.
                int paddingLeft = (maxWidth - minHeight) / 2;
                if (paddingLeft > 0) {
                    paddingLeft = ViewUtils.dpToPx(context, paddingLeft);
                    views.setViewPadding(R.id.text_container_land, paddingLeft, 0, paddingLeft, 0);
                }
            } else {
                // fixed text size limits when widget options are unavailable
                int wmax = ViewUtils.dpToPx(context, 64);
                views.setInt(android.R.id.text1, "setMaxWidth", wmax);
                views.setInt(android.R.id.text1, "setMaxHeight", wmax);
            }
            populate1x1Views(context, views, widgetType, noteId, title, body, color, type, secured, status);
        } else if (widgetType == 2) {
            if (type == 16) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_note_2x2);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_note_2x2);
            }
            populate2x2Views(context, views, appWidgetId, widgetType, noteId, title, body, color, type,
                    secured, status, locked);
        } else {
            throw new RuntimeException("Invalid widgetType:" + widgetType);
        }

        return views;
    }

    /**
     * Fills a 1x1 layout with the title, an optional count of unchecked checklist items, a tinted
     * background bitmap and a tap intent that opens the note.
     */
    static void populate1x1Views(Context context, RemoteViews views, int widgetType, long noteId, String title,
            String body, int color, int type, boolean secured, int status) {

        Resources res = context.getResources();
        int bgColorId = ThemeManager.getInstance(context).getWidgetBackgroundColor(color);
        int fgColorId = ThemeManager.getInstance(context).getWidgetTextColor(color);

        if (secured) {
            views.setTextViewText(android.R.id.text1, ViewUtils.toSecuredText(title));
        } else {
            views.setTextViewText(android.R.id.text1, title);
        }
        // This runs after the title is set, so a status of 32 replaces any title, secured or not,
        // with the "deleted" string.
        if (status == 32) {
            views.setTextViewText(android.R.id.text1, res.getString(R.string.deleted));
        }
        views.setTextColor(android.R.id.text1, fgColorId);

        int uncheckedSize = 0;
        // For type 16 the body is parsed as checklist items. The count badge in text2 is shown
        // only when the setting is on, at least one item is unchecked and status is 0; in every
        // other case text2 is hidden.
        if (type == 16) {
            if (NoteSettings.isShowUncheckedCount(context)) {
                for (ChecklistItem c : ChecklistNoteType.parseItems(body)) {
                    if (!c.isChecked()) {
                        uncheckedSize++;
                    }
                }
                if (uncheckedSize > 0 && status == 0) {
                    views.setTextViewText(android.R.id.text2, uncheckedSize + "");
                    views.setViewVisibility(android.R.id.text2, View.VISIBLE);
                } else {
                    views.setViewVisibility(android.R.id.text2, View.GONE);
                }
            } else {
                views.setViewVisibility(android.R.id.text2, View.GONE);
            }
        }

        // uncheckedSize stays 0 when the setting is off or every item is checked. A type 16 note
        // then gets the checklist background, and otherwise the note background.
        Bitmap bitmap = createBackgroundBitmap(res, type, uncheckedSize, bgColorId,
                NoteSettings.getWidgetAlpha(context));

        views.setImageViewBitmap(android.R.id.background, bitmap);

        views.setOnClickPendingIntent(android.R.id.background, createNotePendingIntent(context, noteId));
    }

    /**
     * Fills a 2x2 layout. applyTheme sets the background bitmaps and text colors first, then the
     * title and body, lock icon, deleted text and the two tap targets are set.
     */
    static void populate2x2Views(Context context, RemoteViews views, int appWidgetId, int widgetType, long noteId,
            String title, String body, int color, int type, boolean secured, int status, int locked) {

        Resources res = context.getResources();
        applyTheme(context, views, secured, color);
        if (secured) {
            views.setTextViewText(android.R.id.title, ViewUtils.toSecuredText(title));
        } else {
            views.setTextViewText(android.R.id.title, title);
        }
        // A type 16 body is turned into styled checklist text by ChecklistNoteType; other bodies
        // are shown as they are.
        if (type == 16) {
            views.setTextViewText(android.R.id.text1,
                    ChecklistNoteType.toSpannedText(context, body, true, true));
        } else {
            views.setTextViewText(android.R.id.text1, body);
        }
        // A locked note shows the lock icon and an empty body but keeps its title. The deleted
        // check below runs after this, so a deleted locked note shows the "deleted" text.
        if (locked != 0) {
            views.setViewVisibility(R.id.lock_image, View.VISIBLE);
            views.setTextViewText(android.R.id.text1, "");
        } else {
            views.setViewVisibility(R.id.lock_image, View.INVISIBLE);
        }
        if (status == 32) {
            views.setTextViewText(android.R.id.text1, res.getString(R.string.deleted));
        }
        // Tapping the background opens the note; the button opens the configure screen for this
        // widget.
        views.setOnClickPendingIntent(android.R.id.background, createNotePendingIntent(context, noteId));
        views.setOnClickPendingIntent(android.R.id.button1,
                createConfigurePendingIntent(context, noteId, appWidgetId));

        if (ThemeManager.getInstance(context).isLightTheme()) {
            views.setImageViewResource(R.id.button_icon, R.drawable.ic_widget_select_black);
        } else {
            views.setImageViewResource(R.id.button_icon, R.drawable.ic_widget_select_white);
        }
    }

    /**
     * Builds the day widget with a formatted date as its title and up to five notes returned by
     * queryNotesForDay. Color value 9 is used under the light theme and 7 otherwise.
     */
    static RemoteViews buildTodayViews(Context context, long date) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today_2x2);
        int color = ThemeManager.getInstance(context).isLightTheme() ? 9 : 7;

        views.setImageViewBitmap(R.id.bg_title,
                createTitleBitmap(context, color, NoteSettings.getWidgetAlpha(context)));
        views.setImageViewBitmap(R.id.bg_items,
                createItemsBitmap(context, color, NoteSettings.getWidgetAlpha(context)));
        views.setTextColor(android.R.id.title, ThemeManager.getInstance(context).getTitleTextColor(color));
        String title;
        try {
            // The flags are separate bits, so adding them gives the same value as OR-ing them. If
            // formatting throws, the plain "today" string is shown.
            title = DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_WEEKDAY + DateUtils.FORMAT_SHOW_DATE
                            + DateUtils.FORMAT_NO_YEAR + DateUtils.FORMAT_ABBREV_ALL);
        } catch (Exception e) {
            title = context.getString(R.string.today);
        }
        views.setTextViewText(android.R.id.title, title);

        // The cursor starts before its first row, so each moveToNext fills the next of the five
        // slots. Once rows run out, each remaining slot is hidden. For example, two notes fill
        // slots 1 and 2 and hide slots 3 to 5. A null cursor leaves all slots as the layout
        // defines them.
        Cursor c = NoteQuery.queryNotesForDay(context, date);
        if (c != null) {
            if (c.moveToNext()) {
                fillTodayItem(context, views, c, 1);
            } else {
                views.setViewVisibility(R.id.item1, View.INVISIBLE);
            }
            if (c.moveToNext()) {
                fillTodayItem(context, views, c, 2);
            } else {
                views.setViewVisibility(R.id.item2, View.INVISIBLE);
            }
            if (c.moveToNext()) {
                fillTodayItem(context, views, c, 3);
            } else {
                views.setViewVisibility(R.id.item3, View.INVISIBLE);
            }
            if (c.moveToNext()) {
                fillTodayItem(context, views, c, 4);
            } else {
                views.setViewVisibility(R.id.item4, View.INVISIBLE);
            }
            if (c.moveToNext()) {
                fillTodayItem(context, views, c, 5);
            } else {
                views.setViewVisibility(R.id.item5, View.INVISIBLE);
            }
            c.close();
        }

        // The title and the background share one intent that opens the calendar view in Main.
        PendingIntent intent = createTodayPendingIntent(context);
        views.setOnClickPendingIntent(R.id.title_container, intent);
        views.setOnClickPendingIntent(android.R.id.background, intent);

        return views;
    }

    static PendingIntent createNotePendingIntent(Context context, long id) {
        Intent intent = NoteIntents.viewNoteIntent(context, NoteColumns.NoteColumnsKeys.CONTENT_URI, id,
                "WIDGET");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code is always 0 and FLAG_UPDATE_CURRENT replaces extras, so note intents are
        // told apart only by what viewNoteIntent puts in the intent's identity.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * The widget id is set as the intent's data, which is part of the identity PendingIntent
     * matching uses. Each widget therefore gets its own configure PendingIntent, even though the
     * request code is always 0 and extras are not compared.
     */
    static PendingIntent createConfigurePendingIntent(Context context, long id, int appWidgetId) {
        Intent intent = new Intent(context, NoteWidgetConfigure.class);
        intent.setData(Uri.parse(appWidgetId + ""));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Maps a widget provider class name to the type used throughout this class: NoteWidget gives 1
     * and NoteWidget2x2 gives 2. Null gives 0 with no report; any other name is reported and also
     * gives 0, which updateWidgets then skips.
     */
    public static int getWidgetType(String widgetClassName) {
        if (widgetClassName == null) {
            return 0;
        } else if (widgetClassName.equals(NoteWidget.class.getName())) {
            return 1;
        } else if (widgetClassName.equals(NoteWidget2x2.class.getName())) {
            return 2;
        } else {
            ReportBuilder reportBuilder = Reporter.newReport();
            reportBuilder.error("INVALID WIDGET NAME");
            reportBuilder.setParam("ClassName:" + widgetClassName);
            reportBuilder.send();
        }
        return 0;
    }

    static PendingIntent createTodayPendingIntent(Context context) {
        // The custom action lets Main tell this launch apart from a normal start, and setClass
        // makes the intent explicit.
        Intent intent = new Intent("note.sylalor.intent.action.VIEW_TODAY_CALENDAR");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setClass(context, Main.class);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The widget-to-note binding is saved before updating, because buildNoteViews reads the note
     * id back from WidgetStore.
     */
    public static void updateNoteWidget(Context context, int appWidgetId, long noteId,
            int widgetType) {
        WidgetStore.getInstance(context).saveWidget(appWidgetId, noteId, widgetType);
        IntPair widget = new IntPair();
        widget.first = appWidgetId;
        widget.second = widgetType;
        updateWidgets(context, new IntPair[] { widget });
    }

    /**
     * Draws the 1x1 background into a square bitmap whose side is the widget1x1size dimension. The
     * source drawable is chosen by type and unchecked count, then tinted by multiplying it with
     * the theme color combined with the user's opacity setting.
     */
    static Bitmap createBackgroundBitmap(Resources res, int type, int check, int color, int opacity) {
        int size = res.getDimensionPixelSize(R.dimen.widget1x1size);
        Bitmap bgBitmap = PlatformCompat.createBitmap(
                res.getDisplayMetrics(), size, size, Bitmap.Config.ARGB_4444);
        Canvas bgc = new Canvas(bgBitmap);
        Paint bgPaint = new Paint();
        Bitmap src;
        if (type == 16 && check == 0) {
            src = BitmapFactory
                    .decodeResource(res, R.drawable.bg_checklist_1x1);
        } else {
            src = BitmapFactory.decodeResource(res, R.drawable.bg_note_1x1);
        }

        bgPaint.setColorFilter(new PorterDuffColorFilter(ViewUtils.withAlpha(opacity, color),
                PorterDuff.Mode.MULTIPLY));

        bgc.drawBitmap(src, 0, 0, bgPaint);

        return bgBitmap;
    }

    static Bitmap createItemsBitmap(Context context, int color, int opacity) {
        Resources res = context.getResources();
        int c = ThemeManager.getInstance(context).getBodyBackgroundColor(color);

        return createColorBitmap(res, c, opacity);
    }

    static Bitmap createTitleBitmap(Context context, int color, int opacity) {
        Resources res = context.getResources();
        int c = ThemeManager.getInstance(context).getTitleBackgroundColor(color);

        return createColorBitmap(res, c, opacity);
    }

    /**
     * Returns a 10x10 bitmap filled with a single color, combined with the opacity setting through
     * withAlpha. It is used for title, body and day item backgrounds.
     */
    static Bitmap createColorBitmap(Resources res, int color, int opacity) {
        Bitmap bmp = PlatformCompat.createBitmap(res.getDisplayMetrics(), 10, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(ViewUtils.withAlpha(opacity, color));
        return bmp;
    }

    /**
     * Sets the title and body background bitmaps and text colors for one note color. A secured
     * note gets both text colors passed through withAlpha with 0x66.
     */
    static void applyTheme(Context context, RemoteViews views, boolean secured, int color) {
        views.setImageViewBitmap(R.id.bg_image1,
                createTitleBitmap(context, color, NoteSettings.getWidgetAlpha(context)));
        views.setImageViewBitmap(R.id.bg_image2,
                createItemsBitmap(context, color, NoteSettings.getWidgetAlpha(context)));

        int tcolor = ThemeManager.getInstance(context).getTitleTextColor(color);
        int fcolor = ThemeManager.getInstance(context).getBodyTextColor(color);
        if (secured) {
            views.setTextColor(android.R.id.title, ViewUtils.withAlpha(0x66, tcolor));
            views.setTextColor(android.R.id.text1, ViewUtils.withAlpha(0x66, fcolor));
        } else {
            views.setTextColor(android.R.id.title, tcolor);
            views.setTextColor(android.R.id.text1, fcolor);
        }
    }

    /**
     * Fills day slot index (1 to 5) from the cursor's current row. The slot's view ids are
     * resolved by name, so index 3 looks up "item3", "bg_item3" and "text3". The layout must
     * define ids with those names for every index passed in.
     */
    public static void fillTodayItem(Context context, RemoteViews view, Cursor item, int index) {
        Resources res = context.getResources();
        int item_id = context.getResources().getIdentifier("item" + index, "id",
                context.getPackageName());
        int bg_id = context.getResources().getIdentifier("bg_item" + index, "id",
                context.getPackageName());
        int text_id = context.getResources().getIdentifier("text" + index, "id",
                context.getPackageName());

        NoteItem n = new NoteItem(item);
        view.setViewVisibility(item_id, View.VISIBLE);
        view.setImageViewBitmap(bg_id, createColorBitmap(res,
                ThemeManager.getInstance(context).getBodyBackgroundColor(n.getColor()),
                NoteSettings.getWidgetAlpha(context)));
        // Tapping a slot opens that slot's note, using the same intent as a note widget.
        view.setOnClickPendingIntent(text_id, createNotePendingIntent(context, n.getId()));
        int fcolor = ThemeManager.getInstance(context).getBodyTextColor(n.getColor());
        // A locked note shows the secured form of its title, in the body color passed through
        // withAlpha with 0x66.
        if (n.isLocked()) {
            view.setTextViewText(text_id, ViewUtils.toSecuredText(n.getTitle()));
            view.setTextColor(text_id, ViewUtils.withAlpha(0x66, fcolor));
        } else {
            view.setTextViewText(text_id, n.getTitle());
            view.setTextColor(text_id, fcolor);
        }

    }

    /**
     * Rebuilds every widget recorded in WidgetStore. A SQLiteException from reading the store or
     * the notes is reported, and no further widgets are updated after it.
     */
    public static void refreshAll(Context context) {
        try {
            WidgetStore widgetDb = WidgetStore.getInstance(context);
            IntPair[] widgets = widgetDb.getAllWidgets();
            updateWidgets(context, widgets);
        } catch (SQLiteException e) {
            ReportBuilder reportBuilder = Reporter.newReport();
            reportBuilder.error("WIDGET BUDLER SQL ERROR");
            reportBuilder.setThrowable(e);
            reportBuilder.send();
        }
    }

    /**
     * Updates only the widgets bound to the note whose id ends the given content URI. Nothing is
     * done when no widget shows that note.
     */
    public static void refreshFromUri(Context context, Uri uri) {
        WidgetStore widgetDb = WidgetStore.getInstance(context);
        long id = ContentUris.parseId(uri);
        IntPair[] widgets = widgetDb.getWidgetsByNoteId(id);
        if (widgets.length != 0) {
            updateWidgets(context, widgets);
        }
    }

    /**
     * Each pair holds an app widget id (first) and a widget type (second). A pair with either
     * value 0 is skipped, which covers type 0 returned by getWidgetType for unknown names. A null
     * view is not pushed.
     */
    public static void updateWidgets(Context context, IntPair[] widgets) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews view;
        for (IntPair widget : widgets) {
            if (widget.first == 0 || widget.second == 0) {
                continue;
            }
            view = buildNoteViews(context, widget.first,
                    widget.second);
            if (view != null) {
                manager.updateAppWidget(widget.first, view);
            }
        }
    }

    /**
     * Updates each given widget id as the given type. A SQLiteException while building leaves
     * views null, and the blank layout from createWidgetViews is pushed instead. After the loop,
     * if any build failed, the app is active and delay is positive, BuildWidgetReceiver is
     * scheduled to retry the same ids after delay.
     */
    public static void updateWidgetIds(Context context, int[] appWidgetIds, int widgetType, int delay) {
        if (appWidgetIds == null) {
            return;
        }
        boolean exception = false;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        RemoteViews views;
        for (int i : appWidgetIds) {
            views = null;
            try {
                views = buildNoteViews(context, i, widgetType);
            } catch (SQLiteException e) {
                exception = true;
            }
            try {
                if (views != null) {
                    manager.updateAppWidget(i, views);
                } else {
                    RemoteViews blankViews = createWidgetViews(context, widgetType);
                    manager.updateAppWidget(i, blankViews);
                }
            } catch (RuntimeException e) {
            }

        }

        // Without a database failure there is nothing to retry.
        if (!exception) {
            return;
        }
        if (ColorNoteApp.getInstance().isActive()) {
            ColorNote.log("Schedule BuildWidgetReceiver " + delay);
        } else {
            return;
        }

        // retry later when the notes database could not be read
        if (delay > 0) {
            BuildWidgetReceiver.schedule(context, appWidgetIds, widgetType, delay);
        }
    }

    /**
     * One RemoteViews is built for the date and pushed to all given ids, so every day widget shows
     * the same content. A SQLiteException is reported rather than thrown.
     */
    public static void updateTodayWidgets(Context context, int[] appWidgetIds, long date) {
        RemoteViews views;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            views = buildTodayViews(context, date);
            manager.updateAppWidget(appWidgetIds, views);
        } catch (SQLiteException e) {
            ReportBuilder reportBuilder = Reporter.newReport();
            reportBuilder.error("Update Widget");
            reportBuilder.setThrowable(e);
            reportBuilder.send();
        }
    }

    /**
     * Finds every placed instance of the TodayWidget2x2 provider and refreshes them for the given
     * date. The update is skipped when there are none.
     */
    public static void refreshTodayWidgets(Context context, long date) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName todayWidget = new ComponentName(context, TodayWidget2x2.class);
            int[] appWidgetIds = manager.getAppWidgetIds(todayWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                updateTodayWidgets(context, appWidgetIds, date);
            }
        } catch (RuntimeException e) {
        }
    }
}
