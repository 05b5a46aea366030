package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.menu.MenuActionHandler.MenuOrigin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {
    private static final Uri NOTES = NoteColumns.NoteColumnsKeys.CONTENT_URI;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        NoteProvider.closeDatabase();
    }

    @After
    public void tearDown() {
        NoteProvider.closeDatabase();
    }

    private Uri insert(int type, String title, String note) {
        return TestNotes.insert(context, type, 1, title, note);
    }

    /** What NoteIntents.createNoteWithFolderIntent makes. */
    private static Intent insertIntent(int type, int color) {
        Intent intent = new Intent(Intent.ACTION_INSERT, NOTES);
        intent.putExtra("sylalor.intent.extra.FOLDER", 0);
        intent.putExtra("sylalor.intent.extra.TYPE", type);
        intent.putExtra("sylalor.intent.extra.COLOR", color);
        return intent;
    }

    private String column(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[] {column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static ActivityController<NoteEditor> open(Intent intent) {
        return Robolectric.buildActivity(NoteEditor.class,
                intent.setClassName(RuntimeEnvironment.getApplication(), NoteEditor.class.getName()))
                .setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog(NoteEditor editor) {
        idle();
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog();
    }

    @Test
    public void newTextNoteIsSavedOnLeaving() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        ((EditText) c.get().findViewById(R.id.edit_title)).setText("Shopping");
        ((EditText) c.get().findViewById(R.id.edit_note)).setText("milk");
        c.pause().stop().destroy();

        Cursor q = resolver.query(NOTES, null, "title = ?", new String[] {"Shopping"}, null);
        assertEquals(1, q.getCount());
        q.moveToFirst();
        assertEquals("milk", q.getString(q.getColumnIndex("note")));
        assertEquals(0, q.getInt(q.getColumnIndex("active_state")));
        assertEquals(3, q.getInt(q.getColumnIndex("color_index")));
        q.close();

        Main main = MainTest.launch(context);
        ListView list = main.findViewById(R.id.note_list);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Shopping", row.getString(row.getColumnIndexOrThrow("title")));
    }

    @Test
    public void emptyNewNoteIsDiscarded() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        Cursor q = resolver.query(NOTES, null, null, null, null);
        assertEquals(1, q.getCount()); // the blank placeholder
        q.close();
        c.pause().stop().destroy();
        q = resolver.query(NOTES, null, null, null, null);
        assertEquals(0, q.getCount());
        q.close();
    }

    @Test
    public void checklistKeepsItemsCheckAndOrder() {
        ActivityController<NoteEditor> c = open(insertIntent(16, 2));
        NoteEditor editor = c.get();
        for (String item : new String[] {"a", "b", "c"}) {
            editor.findViewById(R.id.add_item).performClick();
            AlertDialog d = (AlertDialog) dialog(editor);
            ((EditText) d.findViewById(R.id.edit)).setText(item);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ListView list = editor.findViewById(R.id.checklist);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_down).performClick(); // b a c
        editor.onBackPressed(); // saved, view mode
        list.performItemClick(null, 2, 2); // check c
        c.pause().stop().destroy();

        Cursor q = resolver.query(NOTES, new String[] {"_id", "note"}, null, null, null);
        q.moveToFirst();
        assertEquals("[ ] b\n[ ] a\n[V] c\n", q.getString(1));
        Uri uri = Uri.withAppendedPath(NOTES, q.getString(0));
        q.close();

        editor = open(new Intent(Intent.ACTION_VIEW, uri)).get();
        list = editor.findViewById(R.id.checklist);
        assertEquals(3, list.getAdapter().getCount());
        TextView text = list.getAdapter().getView(2, null, list).findViewById(R.id.text);
        assertEquals("c", text.getText().toString());
    }

    @Test
    public void undoThenRedo() {
        Uri uri = insert(0, "t", "hello");
        NoteEditor editor = open(new Intent(Intent.ACTION_EDIT, uri)).get();
        EditText text = editor.findViewById(R.id.edit_note);
        text.getText().append(" world");
        editor.onMenuAction(R.id.undo, null, MenuOrigin.MENUBAR_POPUP);
        assertEquals("hello", text.getText().toString());
        editor.onMenuAction(R.id.redo, null, MenuOrigin.MENUBAR_POPUP);
        assertEquals("hello world", text.getText().toString());
    }

    @Test
    public void recolour() {
        Uri uri = insert(0, "t", "x");
        NoteEditor editor = open(new Intent(Intent.ACTION_EDIT, uri)).get();
        editor.findViewById(R.id.color_btn).performClick();
        dialog(editor).findViewById(R.id.btn5).performClick();
        assertEquals("5", column(uri, "color_index"));
    }

    @Test
    public void lockedNoteOpensOnlyWithItsPassword() throws Exception {
        context.getSharedPreferences("COLOR_NAMES", Context.MODE_PRIVATE).edit()
                .putString("PASSWORD", "secret").commit();
        Uri uri = insert(0, "Diary", "dear diary");
        NoteQuery.setLocked(context, uri, true);
        assertEquals("2", column(uri, "encrypted"));
        assertNotEquals("dear diary", column(uri, "note"));

        ActivityController<NoteEditor> c = open(new Intent(Intent.ACTION_VIEW, uri));
        TextView text = c.get().findViewById(R.id.view_note);
        AlertDialog d = (AlertDialog) dialog(c.get());
        ((EditText) d.findViewById(R.id.password)).setText("wrong");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals("", text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the click debounce
        ((EditText) d.findViewById(R.id.password)).setText("secret");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("dear diary", text.getText().toString());
        c.pause().stop().destroy(); // saved and locked again
        assertEquals("2", column(uri, "encrypted"));
    }

    @Test
    public void reminderFiresNotification() throws Exception {
        Uri uri = insert(0, "Dentist", "at ten");
        NoteEditor editor = open(new Intent(Intent.ACTION_VIEW, uri)).get();
        editor.onMenuAction(R.id.reminder, null, MenuOrigin.MENUBAR_POPUP);
        Intent settings = shadowOf(editor).getNextStartedActivity();
        ReminderSettings rs = Robolectric.buildActivity(ReminderSettings.class, settings).setup().get();
        idle();
        // This very minute: the alarm is due as soon as it goes off.
        Calendar when = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) rs.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(String.valueOf(when.getTimeInMillis()), column(uri, "reminder_date"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        alarm.operation.send();
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Dentist", shadowOf(shadowOf(nm).getAllNotifications().get(0))
                .getContentTitle());
    }
}
