/*
 * Exercises NoteEditor and the reminder screen it starts. The tests cover saving and discarding
 * new notes, titles taken from the first line, checklist ordering, checking, sorting and dragging,
 * undo and redo, recolouring, locked notes, and reminders through to alarms and notifications.
 * Notes are seeded with TestNotes or created from an insert intent, and results are read back from
 * the provider with column or a query. Helpers open the editor, reach its dialog fragment and
 * overflow menu, and drive the reminder list; open, openReminder, choose and clickMenuItem are
 * public so other tests can share them.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.menu.MenuActionHandler.MenuOrigin;
import com.sylalor.colornote.menu.MenuItemData;
import com.sylalor.colornote.util.CalendarUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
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
        TestNotes.closeDatabase();
    }

    private Uri insert(int type, String title, String note) {
        // Seeds a note of colour 1 with the given type; type 16 makes a checklist in this file.
        return TestNotes.insert(context, type, 1, title, note);
    }

    /** What NoteIntents.createNoteWithFolderIntent makes. */
    private static Intent insertIntent(int type, int color) {
        // Folder 0 with the given type and colour. The editor creates a blank row for this intent
        // as soon as it opens, as emptyNewNoteIsDiscarded shows.
        Intent intent = new Intent(Intent.ACTION_INSERT, NOTES);
        intent.putExtra("sylalor.intent.extra.FOLDER", 0);
        intent.putExtra("sylalor.intent.extra.TYPE", type);
        intent.putExtra("sylalor.intent.extra.COLOR", color);
        return intent;
    }

    private String column(Uri uri, String column) {
        return TestNotes.column(context, uri, column);
    }

    public static ActivityController<NoteEditor> open(Intent intent) {
        // setClassName points the intent at NoteEditor while keeping its action and data, and
        // setup runs create through resume.
        return Robolectric.buildActivity(NoteEditor.class,
                intent.setClassName(RuntimeEnvironment.getApplication(), NoteEditor.class.getName()))
                .setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog(NoteEditor editor) {
        // Idles first so a dialog fragment committed on the main looper is attached; the editor
        // shows its dialogs under the tag "dialog".
        idle();
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog();
    }

    /** Clicks the row of a menu list that shows the given title. */
    public static void clickMenuItem(ListView list, int title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by title resource rather than by position, so reordering the menu
            // does not break callers. A missing title fails the test.
            if (((MenuItemData) list.getAdapter().getItem(i)).getTitleRes() == title) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the editor's overflow menu and clicks its entry with the given title. */
    private static void overflowMenu(NoteEditor editor, int title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the click debounce
        editor.findViewById(R.id.overflow_btn).performClick();
        // The overflow opens a ListPopupWindow, read as the latest one Robolectric recorded for
        // the application.
        clickMenuItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), title);
    }

    /** The reminder screen as the editor's reminder entry starts it. */
    public static ReminderSettings openReminder(NoteEditor editor) {
        overflowMenu(editor, R.string.menu_reminder);
        Intent settings = shadowOf(editor).getNextStartedActivity();
        // The reminder screen is built from the very intent the editor started, so it receives the
        // note's id.
        ReminderSettings rs = Robolectric.buildActivity(ReminderSettings.class, settings).setup().get();
        idle();
        return rs;
    }

    /** Picks a row of the list that the reminder screen shows. */
    public static void choose(int position) {
        // Idles so the screen's list dialog is showing, picks the row, then idles again so the
        // next dialog is up.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, position, position);
        idle();
    }

    @Test
    public void newTextNoteIsSavedOnLeaving() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        ((EditText) c.get().findViewById(R.id.edit_title)).setText("Shopping");
        ((EditText) c.get().findViewById(R.id.edit_note)).setText("milk");
        // Leaving the editor saves the typed title and text. The row is stored with active_state 0
        // and the intent's colour 3, and Main then lists it first.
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
    public void textNoteIsTitledByItsFirstLine() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        EditText text = c.get().findViewById(R.id.edit_note);
        // The first non-blank line, trimmed, becomes the title: "\n  Groceries \nmilk" gives
        // "Groceries".
        text.setText("\n  Groceries \nmilk");
        c.get().onBackPressed();
        // The new note is the only row in this test's database, so its id is 1.
        Uri uri = ContentUris.withAppendedId(NOTES, 1);
        assertEquals("Groceries", column(uri, "title"));
        // edit_btn returns from view mode to editing. After the first line changes, a pause alone
        // saves the new title.
        c.get().findViewById(R.id.edit_btn).performClick();
        text.setText("Shopping\nmilk");
        c.pause();
        assertEquals("Shopping", column(uri, "title"));
    }

    @Test
    public void emptyNewNoteIsDiscarded() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        Cursor q = resolver.query(NOTES, null, null, null, null);
        assertEquals(1, q.getCount()); // the blank placeholder
        q.close();
        // Back with nothing typed removes the blank row, so no note is left.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        q = resolver.query(NOTES, null, null, null, null);
        assertEquals(0, q.getCount());
        q.close();
    }

    @Test
    public void newNoteTypedAfterGoingHomeIsSaved() {
        ActivityController<NoteEditor> c = open(insertIntent(0, 3));
        // Going home and coming back keeps the same row, so text typed after the restart is saved
        // into note 1 on back.
        c.pause().stop().restart().resume();
        ((EditText) c.get().findViewById(R.id.edit_note)).setText("milk");
        c.get().onBackPressed();
        assertEquals("milk", column(ContentUris.withAppendedId(NOTES, 1), "note"));
    }

    @Test
    public void checklistKeepsItemsCheckAndOrder() {
        ActivityController<NoteEditor> c = open(insertIntent(16, 2));
        NoteEditor editor = c.get();
        for (String item : new String[] {"a", "b", "c"}) {
            // Each item goes through the add dialog; the positive button adds it, and idle lets
            // the list refresh before the next item.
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
        // In view mode, a click on a row toggles its check; after the move, position 2 is still c.
        list.performItemClick(null, 2, 2); // check c
        c.pause().stop().destroy();

        Cursor q = resolver.query(NOTES, new String[] {"_id", "note"}, null, null, null);
        q.moveToFirst();
        // A checklist is stored as one line per item, "[ ] " when unchecked and "[V] " when
        // checked, in list order.
        assertEquals("[ ] b\n[ ] a\n[V] c\n", q.getString(1));
        Uri uri = Uri.withAppendedPath(NOTES, q.getString(0));
        q.close();

        // Reopening in view mode parses the stored text back into three rows, with c last.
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
        // The appended text is undone as one step, so a single undo returns to the loaded "hello"
        // and redo reapplies it.
        text.getText().append(" world");
        editor.onMenuAction(R.id.undo, null, MenuOrigin.MENUBAR_POPUP);
        assertEquals("hello", text.getText().toString());
        editor.onMenuAction(R.id.redo, null, MenuOrigin.MENUBAR_POPUP);
        assertEquals("hello world", text.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recolour() {
        MainTest.useDarkTheme(context);
        Uri uri = insert(0, "t", "x");
        NoteEditor editor = open(new Intent(Intent.ACTION_EDIT, uri)).get();
        editor.findViewById(R.id.color_btn).performClick();
        Dialog d = dialog(editor);
        Set<Integer> swatches = new HashSet<>();
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
                R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9}) {
            // Each swatch is drawn into a 40x40 bitmap and its centre pixel is read. Nine distinct
            // pixels show that every colour button draws its own colour under the Dark theme.
            Bitmap swatch = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            Drawable fill = ((ImageButton) d.findViewById(id)).getDrawable();
            fill.setBounds(0, 0, 40, 40);
            fill.draw(new Canvas(swatch));
            swatches.add(swatch.getPixel(20, 20));
        }
        assertEquals(9, swatches.size());
        d.findViewById(R.id.btn5).performClick();
        // Clicking button 5 stores colour_index 5 at once, and the note text's background becomes
        // the Dark palette's icon tint for colour 5.
        assertEquals("5", column(uri, "color_index"));
        assertEquals(ThemeManager.getPalette(context).getIconTintColor(5),
                ((ColorDrawable) editor.findViewById(R.id.edit_note).getBackground()).getColor());
    }

    @Test
    public void titleIsDrawnInTheNoteColoursTextColourAndStruckThroughWhenCheckedOff() {
        Uri uri = TestNotes.insert(context, 0, 7, "Black page seven", "x");
        TextView title = open(new Intent(Intent.ACTION_VIEW, uri)).get().findViewById(R.id.edit_title);
        // For an open note, the title's text colour is the palette colour of the note's colour 7.
        int seven = ThemeManager.getPalette(context).getPaletteColor(7);
        assertEquals(seven, title.getCurrentTextColor());
        assertEquals(0, ((Spanned) title.getText()).getSpans(0, 5, StrikethroughSpan.class).length);

        ContentValues checkedOff = new ContentValues();
        // Status 16 marks the note as checked off, as the faded, struck-through title then shows.
        checkedOff.put("status", 16);
        resolver.update(uri, checkedOff, null, null);
        title = open(new Intent(Intent.ACTION_EDIT, uri)).get().findViewById(R.id.edit_title);
        // Once checked off, the title keeps its text but takes colour 7 at alpha 0x66, which is
        // 102 of 255, with a strikethrough span over it.
        assertEquals(ColorUtils.setAlphaComponent(seven, 0x66), title.getCurrentTextColor());
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, 5, StrikethroughSpan.class).length);
        assertEquals("Black page seven", title.getText().toString());
    }

    @Test
    public void lockedNoteOpensOnlyWithItsPassword() throws Exception {
        // The password is written directly to the COLOR_NAMES preferences under PASSWORD, so
        // locking needs no setup dialog.
        context.getSharedPreferences("COLOR_NAMES", Context.MODE_PRIVATE).edit()
                .putString("PASSWORD", "secret").commit();
        Uri uri = insert(0, "Diary", "dear diary");
        NoteQuery.setLocked(context, uri, true);
        assertEquals("2", column(uri, "encrypted"));
        // Locking sets encrypted to 2 and replaces the stored note text.
        assertNotEquals("dear diary", column(uri, "note"));

        ActivityController<NoteEditor> c = open(new Intent(Intent.ACTION_VIEW, uri));
        TextView text = c.get().findViewById(R.id.view_note);
        AlertDialog d = (AlertDialog) dialog(c.get());
        ((EditText) d.findViewById(R.id.password)).setText("wrong");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        // A wrong password leaves the dialog showing and the note text empty.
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
        ReminderSettings rs = openReminder(open(new Intent(Intent.ACTION_VIEW, uri)).get());
        choose(0); // time alarm
        // This very minute: the alarm is due as soon as it goes off.
        Calendar when = Calendar.getInstance();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        // The date is set to today and the time below to the current hour and minute, so the
        // reminder is due at once.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(0); // no repeat
        assertTrue(rs.isFinishing());

        // The stored date is the picked minute with seconds and milliseconds at zero, so the
        // expected value clears them on the same Calendar.
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(String.valueOf(when.getTimeInMillis()), column(uri, "reminder_date"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The next scheduled alarm triggers at that same instant.
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Sending the alarm's PendingIntent delivers what the alarm carries; after idling, there
        // is one notification, titled with the note.
        alarm.operation.send();
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Dentist", shadowOf(shadowOf(nm).getAllNotifications().get(0))
                .getContentTitle());
    }

    @Test
    public void reminderStepsGoOnAfterTheScreenIsRebuilt() {
        Uri uri = insert(0, "Dentist", "at ten");
        NoteEditor editor = open(new Intent(Intent.ACTION_VIEW, uri)).get();
        overflowMenu(editor, R.string.menu_reminder);
        ActivityController<ReminderSettings> c = Robolectric.buildActivity(ReminderSettings.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        choose(0); // time alarm
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreating the reminder screen partway through brings back the date step as a new
        // dialog. Finishing the remaining steps still stores a time reminder, reminder_type 32.
        c.recreate();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, date);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        choose(0); // no repeat
        assertEquals("32", column(uri, "reminder_type"));
    }

    @Test
    public void weeklyAllDayReminderNotifiesOnItsDayAndShowsInTheDateBar() throws Exception {
        // The existing reminder is on the 15th of last month, so the picker's starting date can be
        // told apart from today.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -1);
        before.set(Calendar.DAY_OF_MONTH, 15);
        ContentValues v = TestNotes.values(0, 1, "Bills", "pay");
        v.put("reminder_type", 32);
        v.put("reminder_date", before.getTimeInMillis());
        Uri uri = TestNotes.insert(context, v);
        ActivityController<NoteEditor> c = open(new Intent(Intent.ACTION_VIEW, uri));
        ReminderSettings rs = openReminder(c.get());
        // The editor is paused while the reminder screen is in front and resumed afterwards, which
        // refreshes its date bar.
        c.pause();
        choose(1); // all-day
        // The date picker opens on the note's reminder date.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(15, date.getDatePicker().getDayOfMonth());
        assertEquals(before.get(Calendar.MONTH), date.getDatePicker().getMonth());
        Calendar today = Calendar.getInstance();
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(2); // weekly
        ((DatePickerDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // repeats forever
        idle();
        assertTrue(rs.isFinishing());

        // An all-day reminder is stored at the start of the picked day, with reminder_type 16.
        // Weekly is stored as reminder_repeat 32, and repeating forever as reminder_repeat_ends 0.
        long day = CalendarUtils.startOfDay(today.getTimeInMillis());
        assertEquals("16", column(uri, "reminder_type"));
        assertEquals("32", column(uri, "reminder_repeat"));
        assertEquals("0", column(uri, "reminder_repeat_ends"));
        assertEquals(String.valueOf(day), column(uri, "reminder_date"));
        c.resume();
        // The editor's date bar shows that day as DateFormatHelper formats it.
        assertEquals(DateFormatHelper.getInstance(context).formatDate(day),
                ((TextView) c.get().findViewById(R.id.datetime_absolute)).getText().toString());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(day, alarm.getTriggerAtMs());
        alarm.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // All-day reminders post on the channel_agenda channel.
        assertEquals("channel_agenda", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals("Bills", shadowOf(shadowOf(nm).getAllNotifications().get(0))
                .getContentTitle());
        // Once it has fired, the weekly reminder moves one week on from that day; for example, one
        // Monday's start of day becomes the next Monday's.
        Calendar next = CalendarUtils.getCalendar(day);
        next.add(Calendar.WEEK_OF_YEAR, 1);
        assertEquals(String.valueOf(next.getTimeInMillis()), column(uri, "reminder_date"));
    }

    @Test
    public void pinnedNoteShowsInTheStatusBarAtOnce() {
        Uri uri = insert(0, "Keys", "by the door");
        openReminder(open(new Intent(Intent.ACTION_VIEW, uri)).get());
        choose(2); // pin to the status bar
        // Pinning stores reminder_type 128 and posts the notification at once, with no alarm
        // involved.
        assertEquals("128", column(uri, "reminder_type"));
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Keys", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void pinLeavesTheStatusBarWhenItsReminderIsCleared() {
        Uri uri = insert(0, "Keys", "by the door");
        openReminder(open(new Intent(Intent.ACTION_VIEW, uri)).get());
        choose(2); // pin to the status bar
        Main main = MainTest.launch(context);
        ((ListView) main.findViewById(R.id.note_list)).setItemChecked(0, true);
        // Clearing the reminder from Main's bottom menu cancels the pinned notification.
        MainTest.more(main).performIdentifierAction(R.id.bottom_menu_clear_reminder, 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void checklistItemsAreReadableAtTheSettingsTextSize() {
        // The text-size setting "1" is the small size; the expected size is 14sp converted to
        // pixels for the display's density.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NoteSettings.TEXT_SIZE, "1").commit(); // small
        float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        Uri uri = TestNotes.insert(context, 16, 3, "Todo", "[ ] milk\n");
        NoteEditor editor = open(new Intent(Intent.ACTION_VIEW, uri)).get();
        // The same checks run in view mode and then, after edit_btn, in edit mode.
        for (int mode = 0; mode < 2; mode++) { // view, then edit
            ListView list = editor.findViewById(R.id.checklist);
            TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
            assertEquals("milk", text.getText().toString());
            assertEquals(small, text.getTextSize(), 0.1f);
            // Opaque dark text on the light theme.
            assertEquals(0xFF, Color.alpha(text.getCurrentTextColor()));
            // Full alpha and a luminance below 0.2 mean dark text, readable on the light theme.
            assertTrue(ColorUtils.calculateLuminance(text.getCurrentTextColor()) < 0.2);
            editor.findViewById(R.id.edit_btn).performClick();
        }
    }

    @Test
    public void checklistMenuSortsChecksAndRemovesItems() {
        Uri uri = insert(16, "Todo", "[V] b\n[ ] c\n[ ] a\n");
        NoteEditor editor = open(new Intent(Intent.ACTION_VIEW, uri)).get();
        int[] entries = {R.string.menu_sort_alphabetically, R.string.menu_sort_by_status,
                R.string.menu_remove_checked, R.string.menu_check_all, R.string.menu_uncheck_all};
        // Each step acts on the result of the one before, and each is saved at once. Sorting
        // alphabetically gives a, b, c, and sorting by status moves the checked b last. Removing
        // checked items drops b, then check all and uncheck all act on a and c.
        String[] saved = {"[ ] a\n[V] b\n[ ] c\n", "[ ] a\n[ ] c\n[V] b\n", "[ ] a\n[ ] c\n",
                "[V] a\n[V] c\n", "[ ] a\n[ ] c\n"};
        for (int i = 0; i < entries.length; i++) {
            overflowMenu(editor, R.string.menu_list_function);
            clickMenuItem(((AlertDialog) dialog(editor)).getListView(), entries[i]);
            assertEquals(saved[i], column(uri, "note"));
        }
        ListView list = editor.findViewById(R.id.checklist);
        // Two rows remain after the checked item is removed.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Drags a checklist row by its handle to a window y, in touches through the window. */
    private static void drag(NoteEditor editor, int row, float toY) {
        View handle = ((ListView) editor.findViewById(R.id.checklist)).getChildAt(row)
                .findViewById(R.id.icon_drag);
        // Starts at the handle's centre in window coordinates and moves to toY in ten steps 20 ms
        // apart, idling after each step so the list can follow the drag. The up event lands at
        // toY.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        View window = editor.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x,
                    y + (toY - y) * i / 10, 0));
            idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    @Test
    public void checklistItemDraggedAboveOrBelowTheListGoesFirstOrLast() {
        Uri uri = insert(16, "Trip", "[ ] tickets\n[ ] map\n[ ] passport\n[ ] charger\n[ ] snacks\n");
        NoteEditor editor = open(new Intent(Intent.ACTION_EDIT, uri)).get();
        View list = editor.findViewById(R.id.checklist);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Row 4, snacks, is dragged 10 pixels above the list and goes first. Row 1, now tickets,
        // is then dragged 10 pixels below the list and goes last.
        drag(editor, 4, at[1] - 10);
        drag(editor, 1, at[1] + list.getHeight() + 10);
        editor.onBackPressed();
        assertEquals("[ ] snacks\n[ ] map\n[ ] passport\n[ ] charger\n[ ] tickets\n",
                column(uri, "note"));
    }
}
