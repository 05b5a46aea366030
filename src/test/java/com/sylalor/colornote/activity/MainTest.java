package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.MoreFragment;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.dialog.ColorMenuDialog;
import com.sylalor.colornote.menu.MenuActionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        NoteProvider.closeDatabase();
    }

    private void insert(String title, int color) {
        TestNotes.insert(context, 0, color, title, title + " text");
    }

    /** Main as the launcher starts it. */
    public static Main launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        settle();
        return main;
    }

    /** Lets loaders and background note operations finish and deliver to the main thread. */
    public static void settle() {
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

    private static AbsListView shown(Main main) {
        ListView list = main.findViewById(R.id.note_list);
        GridView grid = main.findViewById(R.id.note_grid);
        return list.getVisibility() == View.VISIBLE ? list : grid;
    }

    private static String title(AbsListView view, int position) {
        Cursor c = (Cursor) view.getAdapter().getItem(position);
        return c.getString(c.getColumnIndexOrThrow("title"));
    }

    @Test
    public void startsAtMainWithTheNotesListed() {
        insert("Apple", 1);
        insert("Banana", 2);
        Main main = launch(context);

        NoteActivity notes = (NoteActivity) current(main);
        assertEquals(1, notes.getListType());
        ListView list = main.findViewById(R.id.note_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty).getVisibility());

        // A click on a note opens it in the editor.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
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

        assertEquals("Work", ColorNames.getName(context, 0, 2));
    }

    @Test
    public void archivesOrDeletesTwoSelectedNotes() {
        insert("Apple", 1);
        insert("Banana", 2);
        insert("Cherry", 3);
        Main main = launch(context);
        ListView list = main.findViewById(R.id.note_list);

        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        main.findViewById(R.id.bottom_menu_archive).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());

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
        side.performItemClick(side, position(side.getAdapter(), 4), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, main.getSelectedMenuId());
        assertTrue(current(main) instanceof NoteActivity);

        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof MoreFragment);

        GridView more = main.findViewById(R.id.more_grid);
        more.performItemClick(more, position(more.getAdapter(), 4), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof NoteActivity);
    }

    @Test
    public void showsTheEmptyStateWithNoNotes() {
        Main main = launch(context);

        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(context.getString(R.string.menu_add_note),
                ((TextView) main.findViewById(R.id.empty_text)).getText().toString());
    }
}
