package com.sylalor.colornote.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.NoteWidgetConfigure;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.WidgetStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        NoteProvider.closeDatabase();
    }

    private Uri insert(String title, String note, int type, long reminderDate) {
        ContentValues v = TestNotes.values(type, 3, title, note);
        if (reminderDate != 0) {
            v.put("reminder_type", 16);
            v.put("reminder_date", reminderDate);
        }
        return context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, v);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int configure(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, Uri note) {
        int id = widgets.createWidget(provider, layout);
        // The launcher binds the widget to its provider before it starts the configure screen.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        widgets.putWidgetInfo(id, info);
        NoteWidgetConfigure configure = Robolectric.buildActivity(NoteWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The note is the newest one, so it heads the list to pick from.
        ListView notes = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ContentUris.parseId(note), notes.getItemIdAtPosition(0));
        shadowOf(notes).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    @Test
    public void configuredWidgetShowsItsNoteFollowsEditsAndDeletion() {
        Uri note = insert("Shopping", "milk", 0, 0);
        int id = configure(NoteWidget2x2.class, R.layout.widget_note_2x2, note);

        assertEquals(ContentUris.parseId(note), WidgetStore.getInstance(context).getNoteIdByWidget(id));
        assertEquals("Shopping", text(id, android.R.id.title));
        assertEquals("milk", text(id, android.R.id.text1));

        ContentValues edit = new ContentValues();
        edit.put("title", "Groceries");
        edit.put("note", "bread");
        context.getContentResolver().update(note, edit, null, null);
        // What NoteEditor.save does after it writes the note.
        NoteWidgetUpdater.refreshFromUri(context, note);
        assertEquals("Groceries", text(id, android.R.id.title));
        assertEquals("bread", text(id, android.R.id.text1));

        context.getContentResolver().delete(note, null, null);
        NoteWidgetUpdater.refreshFromUri(context, note);
        assertEquals("", text(id, android.R.id.title));
        assertEquals("", text(id, android.R.id.text1));
    }

    @Test
    public void smallWidgetShowsUncheckedCountOfChecklist() {
        Uri note = insert("Todo", "[ ] a\n[V] b\n[ ] c", 16, 0);
        int id = configure(NoteWidget.class, R.layout.widget_note_1x1, note);

        assertEquals("Todo", text(id, android.R.id.text1));
        TextView count = widgets.getViewFor(id).findViewById(android.R.id.text2);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());
    }

    @Test
    public void todayWidgetListsTodaysRemindersAndOpensCalendar() {
        insert("Dentist", "", 0, System.currentTimeMillis());
        insert("Later", "", 0, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        int id = widgets.createWidget(TodayWidget2x2.class, R.layout.widget_today_2x2);

        View view = widgets.getViewFor(id);
        assertEquals("Dentist", ((TextView) view.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.item2).getVisibility());

        view.findViewById(R.id.title_container).performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(calendar);
        assertEquals("note.sylalor.intent.action.VIEW_TODAY_CALENDAR", calendar.getAction());
        assertEquals(Main.class.getName(), calendar.getComponent().getClassName());
    }
}
