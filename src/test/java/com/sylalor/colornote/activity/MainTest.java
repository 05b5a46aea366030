/*
 * Robolectric tests that start Main through the app's launch intent and drive it as a user would.
 * Each test inserts notes with TestNotes, then clicks list rows, bottom menus, dialogs, the side
 * menu and the bottom navigation. It then checks the fragment in R.id.content, adapter counts,
 * started intents and stored note columns. settle waits out background loads and note operations,
 * and clicks behind a debounce first advance the main looper one second. Several tests switch to
 * the Dark theme and compare colours, some through assertLightOn.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.google.android.material.tabs.TabLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.activity2.MoreFragment;
import com.sylalor.colornote.activity2.SearchFragment;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.dialog.ColorMenuDialog;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.theme.IconDrawableCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    /**
     * Inserts a note with the given colour and title, its text the title plus " text";
     * insert("Apple", 1) gives a colour-1 note reading "Apple text".
     */
    private void insert(String title, int color) {
        TestNotes.insert(context, 0, color, title, title + " text");
    }

    /** Main as the launcher starts it. */
    public static Main launch(Context context) {
        return start(context).get();
    }

    /** The launcher's start of Main, kept to pause and resume it. */
    static ActivityController<Main> start(Context context) {
        // The manifest's launch intent must resolve to Main, so these tests start it as the
        // launcher does. setup runs create through resume and makes the window visible, and settle
        // lets the first note load arrive.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
        settle();
        return main;
    }

    /** The Dark theme, chosen as Settings stores it. */
    public static void useDarkTheme(Context context) {
        // Same preference key as Main's theme dialog writes, also with commit, so a Main launched
        // afterwards, or one resumed after the change, draws in Dark.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NoteSettings.THEME, "COLORTABLE/DARK").commit();
    }

    /** The text colour is far lighter than the background it is drawn on. */
    public static void assertLightOn(int text, int background) {
        // Color.luminance runs from 0 for black to 1 for white, and the text must be brighter by
        // more than half that range. Example: white on black passes with 1.0, while 0.6 on 0.2
        // fails with 0.4.
        assertTrue(Color.luminance(text) - Color.luminance(background) > 0.5f);
    }

    /** Lets loaders and background note operations finish and deliver to the main thread. */
    public static void settle() {
        // Twenty rounds of idling the main looper, with a 25 ms real sleep between them, give work
        // on other threads at least half a second of wall time to post results. The final idle
        // runs whatever the last sleep let arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment current(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    public static AbsListView shown(Main main) {
        ListView list = main.findViewById(R.id.note_list);
        GridView grid = main.findViewById(R.id.note_grid);
        // The grid is returned whenever the list is not visible, even if the grid is not visible
        // either.
        return list.getVisibility() == View.VISIBLE ? list : grid;
    }

    private static String title(AbsListView view, int position) {
        // Adapter items are cursors moved to that row, so the title column is read from the row at
        // the given position.
        Cursor c = (Cursor) view.getAdapter().getItem(position);
        return c.getString(c.getColumnIndexOrThrow("title"));
    }

    @Test
    public void startsAtMainWithTheNotesListed() {
        insert("Apple", 1);
        insert("Banana", 2);
        Main main = launch(context);

        // A fresh launch shows notes with list type 1 in the list view; with notes present the
        // empty view stays INVISIBLE.
        NoteActivity notes = (NoteActivity) current(main);
        assertEquals(1, notes.getListType());
        ListView list = main.findViewById(R.id.note_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty).getVisibility());

        // A click on a note opens it in the editor.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // The started intent carries the clicked row's id as the last path segment of its data
        // URI, which ContentUris.parseId reads back.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteEditor.class.getName(), opened.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(0), android.content.ContentUris.parseId(opened.getData()));
    }

    @Test
    public void switchesBetweenListAndGrid() {
        insert("Apple", 1);
        insert("Banana", 2);
        Main main = launch(context);
        NoteActivity notes = (NoteActivity) current(main);

        // Action 2 of the "BAR" view handler switches to the grid and action 1 back to the list;
        // settle lets each change finish before visibility is read.
        notes.getMenuActionHandlerForView("BAR").onMenuAction(2, null, MenuActionHandler.MenuOrigin.ALERT_DIALOG);
        settle();
        GridView grid = main.findViewById(R.id.note_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.note_list).getVisibility());
        assertEquals(2, grid.getAdapter().getCount());

        notes.getMenuActionHandlerForView("BAR").onMenuAction(1, null, MenuActionHandler.MenuOrigin.ALERT_DIALOG);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.note_list).getVisibility());
    }

    @Test
    public void filtersByColourAndSorts() {
        insert("b", 2);
        insert("c", 5);
        insert("a", 2);
        Main main = launch(context);
        NoteActivity notes = (NoteActivity) current(main);

        // Colour 2 keeps "b" and "a", and action 2 of the "BAR" handler then orders them by title,
        // so "a" comes first though it was inserted last.
        notes.onColorSelected(2, "OPTION_DIALOG");
        notes.getMenuActionHandler("BAR").onMenuAction(2, null, MenuActionHandler.MenuOrigin.ALERT_DIALOG);
        settle();
        AbsListView list = shown(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("a", title(list, 0));
        assertEquals("b", title(list, 1));
    }

    @Test
    public void renamesAColour() {
        Main main = launch(context);
        NoteActivity notes = (NoteActivity) current(main);

        // A long press on colour 2 opens ColorMenuDialog; the test presses its action button once
        // to edit the names and again, after typing, to save them.
        notes.onColorLongPressed(0, 2);
        settle();
        ColorMenuDialog dialog = (ColorMenuDialog) ShadowDialog.getLatestDialog();
        View edit = dialog.findViewById(R.id.action_button);
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView colors = dialog.findViewById(R.id.color_list);
        // Cell 0 is "all colours"; cell 2 is colour 2.
        View cell = colors.getAdapter().getView(2, null, colors);
        ((EditText) cell.findViewById(R.id.edit)).setText("Work");
        // Clicks on the action button are debounced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        edit.performClick();

        // The new name is read back from storage for the same two arguments the long press used.
        assertEquals("Work", ColorNames.getName(context, 0, 2));
    }

    @Test
    public void archivesOrDeletesTwoSelectedNotes() {
        insert("Apple", 1);
        insert("Banana", 2);
        insert("Cherry", 3);
        Main main = launch(context);
        ListView list = main.findViewById(R.id.note_list);

        // With two of three rows checked, the bottom menu's archive button moves both notes out,
        // leaving one in the notes list.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        main.findViewById(R.id.bottom_menu_archive).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());

        // The archive screen (4) shows the two archived notes; deleting them there empties it, and
        // the recycle-bin query then returns both rows.
        main.onMenuSelected(4);
        settle();
        list = main.findViewById(R.id.note_list);
        assertEquals(2, list.getAdapter().getCount());

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        main.findViewById(R.id.bottom_menu_delete).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        Cursor bin = NoteQuery.queryRecycleBin(context, 2);
        assertEquals(2, bin.getCount());
        bin.close();
    }

    /** Position of the menu row whose MENUID is the given id. */
    private static int position(ListAdapter items, int menuId) {
        for (int i = 0; i < items.getCount(); i++) {
            if (Integer.valueOf(menuId).equals(((Map<?, ?>) items.getItem(i)).get("MENUID"))) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + menuId);
    }

    @Test
    public void sideMenuAndMoreTabOpenTheirScreens() {
        Main main = launch(context);

        ListView side = main.findViewById(R.id.side_menu).findViewById(R.id.list);
        // The side-menu row with MENUID 4 goes through onMenuSelected(4): a NoteActivity for the
        // archive, with selectedMenuId 4.
        side.performItemClick(side, position(side.getAdapter(), 4), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, main.getSelectedMenuId());
        assertTrue(current(main) instanceof NoteActivity);

        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof MoreFragment);
        // The add button becomes the More tab's sync button, with its icon.
        View fab = main.findViewById(R.id.fab);
        assertEquals(context.getString(R.string.sync), fab.getContentDescription());
        assertNotNull(((BitmapDrawable) ((ImageView) fab).getDrawable()).getBitmap());

        GridView more = main.findViewById(R.id.more_grid);
        // The More grid's row with MENUID 4 also leads back to a NoteActivity screen.
        more.performItemClick(more, position(more.getAdapter(), 4), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof NoteActivity);
    }

    @Test
    public void showsTheEmptyStateWithNoNotes() {
        Main main = launch(context);

        // With no notes the empty view is shown, and its text is the add-note label.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(context.getString(R.string.menu_add_note),
                ((TextView) main.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void colourPickedInTheOptionsDialogFiltersTheListAndClosesIt() {
        insert("Apple", 2);
        insert("Banana", 5);
        Main main = launch(context);

        // Cell 0 is "all colours"; cell 2 is colour 2. The dialog works again when reopened.
        int[] cells = {2, 0};
        int[] counts = {1, 2};
        // Pass one picks colour 2 and expects one row (Apple); pass two picks all colours and
        // expects both notes. Each time the dialog must have closed itself.
        for (int i = 0; i < cells.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // click debounce
            main.findViewById(R.id.text_button_center).performClick();
            settle();
            Dialog options = ShadowDialog.getLatestDialog();
            ((TabLayout) options.findViewById(R.id.tab_layout)).getTabAt(0).select();
            settle();
            GridView colors = options.findViewById(R.id.color_list);
            colors.performItemClick(null, cells[i], 0);
            settle();
            assertFalse(options.isShowing());
            assertEquals(counts[i], shown(main).getAdapter().getCount());
        }
    }

    /** A finger's tap, down and up, on the centre of the view, sent through the window. */
    static void tap(Main main, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are window-relative centres: a 56 by 56 view at (100, 200) is tapped at
        // (128, 228). The events go through the decor view, so the whole touch path runs and not
        // just a click listener; the up event comes 50 ms after the down.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addButtonAsksTheTypeOfTheNewNote() {
        Main main = launch(context);

        // The FAB gets a real tap through the window, and the chooser it opens is taken as the
        // latest dialog.
        tap(main, main.findViewById(R.id.fab));
        settle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 1, 1); // checklist
        Intent add = shadowOf(main).getNextStartedActivity();
        // The chosen type travels as an int extra, expected to be 16, and an editor built from
        // that same intent shows its checklist view.
        assertEquals(16, add.getIntExtra("sylalor.intent.extra.TYPE", 0));
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, add).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.checklist).getVisibility());
    }

    /** The overflow of the selection's bottom menu. */
    static Menu more(Main main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // click debounce
        // Clicking the overflow opens a popup whose Menu is returned, so a test can check items or
        // run one with performIdentifierAction.
        main.findViewById(R.id.bottom_menu_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private String column(Uri uri, String column) {
        return TestNotes.column(context, uri, column);
    }

    @Test
    public void firstLockAsksThePasswordThenUnlockOpensTheNote() {
        Uri diary = TestNotes.insert(context, 0, 1, "Diary", "dear diary");
        Main main = launch(context);
        ListView list = main.findViewById(R.id.note_list);

        // Locking a selected note for the first time asks for a password, and a positive press
        // with an empty field leaves the dialog open.
        list.setItemChecked(0, true);
        more(main).performIdentifierAction(R.id.bottom_menu_lock, 0);
        settle();
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // an empty one is refused
        assertTrue(setup.isShowing());
        // The one-second idle clears the button's debounce before the second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) setup.findViewById(R.id.password)).setText("secret");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(setup.isShowing());
        // The password is stored and the note's encrypted column becomes "2". The unlock is then
        // asserted straight away, with no dialog step, returning the column to "0" with the text
        // readable.
        assertEquals("secret", ColorNames.getPassword(context));
        assertEquals("2", column(diary, "encrypted")); // locked with the password set

        list.setItemChecked(0, true);
        more(main).performIdentifierAction(R.id.bottom_menu_unlock, 0);
        assertEquals("0", column(diary, "encrypted"));
        assertEquals("dear diary", column(diary, "note"));
    }

    @Test
    public void oneSelectedNoteIsSharedOrGetsItsReminderSetOrCleared() {
        ContentValues v = TestNotes.values(0, 1, "Dentist", "at nine");
        // A reminder of type 32 set one hour (3600000 ms) ahead gives the note a reminder for the
        // clear action to remove.
        v.put("reminder_type", 32);
        v.put("reminder_date", System.currentTimeMillis() + 3600000L);
        Uri dentist = TestNotes.insert(context, v);
        insert("Apple", 2);
        Main main = launch(context);
        ListView list = main.findViewById(R.id.note_list);
        // The test does not fix the row order, so the Dentist row is found by title and the other
        // row is 1 - row.
        int row = title(list, 0).equals("Dentist") ? 0 : 1;

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Share is disabled with two notes selected and works with one; the chooser wraps the send
        // intent in EXTRA_INTENT, whose text holds the note body.
        assertFalse(more(main).findItem(R.id.bottom_menu_share).isEnabled());
        list.setItemChecked(1 - row, false);
        more(main).performIdentifierAction(R.id.bottom_menu_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("at nine"));

        // The row is checked again before each action. The reminder action opens ReminderSettings
        // for the note's id, and clearing sets reminder_type to 0.
        list.setItemChecked(row, true);
        more(main).performIdentifierAction(R.id.bottom_menu_reminder, 0);
        Intent reminder = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderSettings.class.getName(), reminder.getComponent().getClassName());
        assertEquals(ContentUris.parseId(dentist), reminder.getLongExtra("_id", 0));

        list.setItemChecked(row, true);
        more(main).performIdentifierAction(R.id.bottom_menu_clear_reminder, 0);
        assertEquals("0", column(dentist, "reminder_type"));
    }

    @Test
    public void unarchiveReturnsTheNoteToTheNotesList() {
        insert("Apple", 1);
        Main main = launch(context);
        ListView list = main.findViewById(R.id.note_list);
        list.setItemChecked(0, true);
        // The note is archived first, so the archive screen has one row to unarchive.
        main.findViewById(R.id.bottom_menu_archive).performClick();
        settle();

        main.onMenuSelected(4);
        settle();
        list = main.findViewById(R.id.note_list);
        list.setItemChecked(0, true);
        // On the archive screen the bottom menu has no archive button but offers unarchive. After
        // unarchiving, the archive is empty and the note is back in notes.
        assertNull(main.findViewById(R.id.bottom_menu_archive));
        main.findViewById(R.id.bottom_menu_unarchive).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());

        main.onMenuSelected(1);
        settle();
        assertEquals("Apple", title(main.findViewById(R.id.note_list), 0));
    }

    @Test
    public void likeUsOnFacebookOpensThePage() {
        Main main = launch(context);

        ListView side = main.findViewById(R.id.side_menu).findViewById(R.id.list);
        // Side-menu row 13 must start a view intent for an https page.
        side.performItemClick(side, position(side.getAdapter(), 13), 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void appActionOpensTheFeatureItNames() {
        Intent action = new Intent(Intent.ACTION_VIEW,
                Uri.parse("colornote://appaction/open_app_feature?feature=search"));
        action.setClass(context, Main.class);
        Main main = Robolectric.buildActivity(Main.class, action).setup().get();
        settle();

        assertEquals(5, main.getSelectedMenuId());
        assertTrue(current(main) instanceof SearchFragment);
    }

    @Test
    public void sideMenuHeaderShowsNotSignedInAtStart() {
        Main main = launch(context);

        TextView user = main.findViewById(R.id.side_menu).findViewById(R.id.username);
        // At start the side menu header shows the not-signed-in text.
        assertEquals(context.getString(R.string.not_signed_in), user.getText().toString());
    }

    @Test
    public void themeChosenInSettingsRedrawsMainOnReturn() {
        insert("Apple", 1);
        ActivityController<Main> c = start(context);
        // Dark is stored while Main runs. After pause and resume, the first row's background must
        // match the Dark palette's tint for colour 1, the colour the note was inserted with.
        useDarkTheme(context);
        c.pause().resume();
        settle();
        View row = shown(c.get()).getChildAt(0).findViewById(R.id.background);
        assertEquals(ThemeManager.getPalette(context).getIconTintColor(1),
                ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void sideMenuButtonAndSearchBackAndClearTakeTheThemesIconColour() throws Exception {
        // The icon cache keeps the context it was first made with; this test's settings are read
        // through a new one.
        Field cache = IconDrawableCache.class.getDeclaredField("sInstance");
        // The private static field is cleared through reflection, so launch builds a new cache
        // that reads the Dark setting.
        cache.setAccessible(true);
        cache.set(null, null);
        useDarkTheme(context);
        Main main = launch(context);

        // Each of the three toolbar icons must be an ALPHA_8 bitmap, which holds alpha only, so
        // the SRC_IN filter paints its shape wholly in the Dark placeholder colour; the filter is
        // compared with assertEquals.
        PorterDuffColorFilter light = new PorterDuffColorFilter(
                ThemeManager.getPalette(context).getPlaceholderColor(), PorterDuff.Mode.SRC_IN);
        for (int id : new int[] {R.id.icon_nav, R.id.search_back, R.id.search_clear}) {
            BitmapDrawable icon = (BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable();
            assertEquals(Bitmap.Config.ALPHA_8, icon.getBitmap().getConfig());
            assertEquals(light, icon.getColorFilter());
        }
    }

    @Test
    public void searchTextIsLightOnTheDarkThemesBar() {
        useDarkTheme(context);
        Main main = launch(context);

        View bar = main.findViewById(R.id.main_toolbar);
        // The bar's gradient colour at index 1 is taken as the background the search text must
        // read light against.
        int barColor = ((GradientDrawable) bar.getBackground()).getColors()[1];
        EditText search = main.findViewById(R.id.edit_search);
        assertLightOn(search.getCurrentTextColor(), barColor);
    }

    @Test
    public void optionsDialogRowsAreLightOnADarkWindowUnderDark() {
        useDarkTheme(context);
        Main main = launch(context);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // click debounce
        tap(main, main.findViewById(R.id.main_btn1));
        settle();
        Dialog options = ShadowDialog.getLatestDialog();
        // The dialog window's background is an InsetDrawable around a GradientDrawable, whose fill
        // colour is compared with a row's text colour.
        InsetDrawable window = (InsetDrawable) options.getWindow().getDecorView().getBackground();
        int windowColor = ((GradientDrawable) window.getDrawable()).getColor().getDefaultColor();
        TextView row = options.findViewById(R.id.text);
        assertLightOn(row.getCurrentTextColor(), windowColor);
    }
}
