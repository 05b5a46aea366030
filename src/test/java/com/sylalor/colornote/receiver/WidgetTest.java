/*
 * Tests the home-screen widgets under Robolectric's ShadowAppWidgetManager. It covers note widgets
 * set up through NoteWidgetConfigure and how their text follows edits and deletions, plus the
 * unchecked count on the small widget. It also covers the today widget's reminder rows and title
 * click, and the configure list's filtering and dark-theme colours. Notes are inserted through the
 * content resolver from TestNotes values. configure() binds a widget id to its provider, picks the
 * newest note on the configure screen and returns the id, and text() reads a TextView from the
 * views the shadow last built for a widget. setUp closes the provider's database first and
 * tearDown closes it through TestNotes.
 */
package com.sylalor.colornote.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.MainTest;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.activity.NoteEditorTest;
import com.sylalor.colornote.activity.NoteWidgetConfigure;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.WidgetStore;
import com.sylalor.colornote.menu.MenuActionHandler.MenuOrigin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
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
        // With views rebuilt on every update, getViewFor shows the full layout of the latest
        // update and not an older view with changes applied on top.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private Uri insert(String title, String note, int type, long reminderDate) {
        // A reminderDate of 0 means no reminder: the reminder columns are added only for a
        // non-zero date.
        ContentValues v = TestNotes.values(type, 3, title, note);
        if (reminderDate != 0) {
            v.put("reminder_type", 16);
            v.put("reminder_date", reminderDate);
        }
        // The returned URI carries the new row id, which configure() and the tests compare against
        // widget rows.
        return context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, v);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int configure(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, Uri note) {
        // createWidget makes a widget id for the provider and layout and runs the provider's
        // update for it.
        int id = widgets.createWidget(provider, layout);
        // The launcher binds the widget to its provider before it starts the configure screen.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        // Without provider info for the id, the configure screen would find no provider behind the
        // widget id it is given.
        widgets.putWidgetInfo(id, info);
        NoteWidgetConfigure configure = Robolectric.buildActivity(NoteWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The note is the newest one, so it heads the list to pick from.
        ListView notes = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ContentUris.parseId(note), notes.getItemIdAtPosition(0));
        // Picking the row must end the screen with RESULT_OK; Android adds a widget whose
        // configure activity returns that result.
        shadowOf(notes).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    @Test
    public void configuredWidgetShowsItsNoteFollowsEditsAndDeletion() {
        Uri note = insert("Shopping", "milk", 0, 0);
        int id = configure(NoteWidget2x2.class, R.layout.widget_note_2x2, note);

        // The store now maps this widget id to the note id, the link that later refreshes look up.
        assertEquals(ContentUris.parseId(note), WidgetStore.getInstance(context).getNoteIdByWidget(id));
        assertEquals("Shopping", text(id, android.R.id.title));
        assertEquals("milk", text(id, android.R.id.text1));

        ContentValues edit = new ContentValues();
        edit.put("title", "Groceries");
        edit.put("note", "bread");
        // Writing through the resolver alone does not redraw the widget; the refresh call below
        // does that.
        context.getContentResolver().update(note, edit, null, null);
        // What NoteEditor.save does after it writes the note.
        NoteWidgetUpdater.refreshFromUri(context, note);
        assertEquals("Groceries", text(id, android.R.id.title));
        assertEquals("bread", text(id, android.R.id.text1));

        context.getContentResolver().delete(note, null, null);
        // After the row is gone, refreshing from its URI must blank both fields and not leave the
        // old text behind.
        NoteWidgetUpdater.refreshFromUri(context, note);
        assertEquals("", text(id, android.R.id.title));
        assertEquals("", text(id, android.R.id.text1));
    }

    @Test
    public void smallWidgetShowsUncheckedCountOfChecklist() {
        // Two of the three items are unchecked, so text2 must show "2"; on the 1x1 layout the
        // title sits in text1.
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
        // One reminder is now and one is three days ahead: only the first counts as today, so row
        // two stays invisible.
        insert("Later", "", 0, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        int id = widgets.createWidget(TodayWidget2x2.class, R.layout.widget_today_2x2);

        View view = widgets.getViewFor(id);
        assertEquals("Dentist", ((TextView) view.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.item2).getVisibility());

        // The click fires the pending intent on the title container, which must open Main with the
        // today-calendar action.
        view.findViewById(R.id.title_container).performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(calendar);
        assertEquals("note.sylalor.intent.action.VIEW_TODAY_CALENDAR", calendar.getAction());
        assertEquals(Main.class.getName(), calendar.getComponent().getClassName());
    }

    @Test
    public void widgetsShowDeletedAfterADeleteFromTheEditorOrTheList() {
        Uri first = insert("Shopping", "milk", 0, 0);
        int big = configure(NoteWidget2x2.class, R.layout.widget_note_2x2, first);
        NoteEditor editor = NoteEditorTest.open(new Intent(Intent.ACTION_VIEW, first)).get();
        // A delete from the editor's menu must itself refresh the 2x2 widget to the deleted
        // string, with no refresh call from the test.
        editor.onMenuAction(R.id.delete, null, MenuOrigin.MENUBAR_POPUP);
        assertEquals(context.getString(R.string.deleted), text(big, android.R.id.text1));

        Uri second = insert("Todo", "[ ] a", 16, 0);
        int small = configure(NoteWidget.class, R.layout.widget_note_1x1, second);
        Main main = MainTest.launch(context);
        ListView list = main.findViewById(R.id.note_list);
        // Row 0 is checked in Main's list and removed with the bottom delete button;
        // MainTest.settle runs before the 1x1 widget is read.
        list.setItemChecked(0, true);
        main.findViewById(R.id.bottom_menu_delete).performClick();
        MainTest.settle();
        assertEquals(context.getString(R.string.deleted), text(small, android.R.id.text1));
    }

    @Test
    public void todayWidgetShowsAReminderForTodayOnceSaved() {
        // The today widget exists before any reminder does, so its first row starts invisible and
        // must fill only after the editor saves.
        int id = widgets.createWidget(TodayWidget2x2.class, R.layout.widget_today_2x2);
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.item1).getVisibility());
        Uri note = insert("Dentist", "", 0, 0);
        NoteEditorTest.openReminder(NoteEditorTest.open(new Intent(Intent.ACTION_VIEW, note)).get());
        // The date dialog is confirmed between the two choices, and saving the reminder must
        // refresh the today widget without any other call.
        NoteEditorTest.choose(1); // all-day, today
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE)
                .performClick();
        NoteEditorTest.choose(0); // no repeat
        assertEquals("Dentist", text(id, R.id.text1));
    }

    @Test
    public void configureListLeavesOutNotesDeletedForGood() {
        insert("Kept", "", 0, 0);
        ContentValues gone = TestNotes.values(0, 3, "", "");
        // This note carries active_state 256; the count of 1 below shows only the other note is
        // listed.
        gone.put("active_state", 256);
        TestNotes.insert(context, gone);
        int id = widgets.createWidget(NoteWidget.class, R.layout.widget_note_1x1);
        NoteWidgetConfigure configure = Robolectric.buildActivity(NoteWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView notes = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, notes.getCount());
    }

    @Test
    public void configureListIsLightOnADarkWindowUnderDark() {
        MainTest.useDarkTheme(context);
        insert("Kept", "", 0, 0);
        int id = widgets.createWidget(NoteWidget.class, R.layout.widget_note_1x1);
        NoteWidgetConfigure configure = Robolectric.buildActivity(NoteWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView notes = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        // The window colour is read from the decor view background, which must be a ColorDrawable
        // here, and the first row's text colour must read as light on it.
        int window = ((ColorDrawable) configure.getWindow().getDecorView().getBackground()).getColor();
        TextView row = (TextView) notes.getChildAt(0);
        MainTest.assertLightOn(row.getCurrentTextColor(), window);
    }
}
