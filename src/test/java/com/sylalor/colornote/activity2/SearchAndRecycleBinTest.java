/*
 * Drives Main as a user would: menu entries switch the screen, clicks on rows and bottom-menu
 * buttons act on notes, and confirmation dialogs are accepted through their positive button. One
 * test searches, opens a result and fills the search history, then reads that history back from
 * shared preferences. The other two move notes to the recycle bin with NoteActions.removeNotes and
 * then restore, purge or empty them, checking each note's active_state through the provider. setUp
 * closes the provider's static database so a helper from an earlier test is not reused.
 */
package com.sylalor.colornote.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.MainTest;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.noteops.NoteActions;
import com.sylalor.colornote.view.SearchToolbar;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import com.sylalor.colornote.data.TestNotes;

/** Search and the recycle bin, opened from Main's menu as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndRecycleBinTest {
    private static final Uri NOTES = NoteColumns.NoteColumnsKeys.CONTENT_URI;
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

    private Uri insert(String title, String text) {
        return TestNotes.insert(context, 0, 1, title, text);
    }

    /**
     * The adapter items are cursors moved to the row's position, so the title comes from the
     * cursor's current row.
     */
    private static String title(ListView list, int position) {
        Cursor c = (Cursor) list.getAdapter().getItem(position);
        return c.getString(c.getColumnIndexOrThrow("title"));
    }

    /**
     * Sorted, so the check is about which notes are in the list and not about the order the
     * current sort gives.
     */
    private String[] titlesInBin(Main main) {
        ListView list = main.findViewById(R.id.list);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = title(list, i);
        }
        Arrays.sort(titles);
        return titles;
    }

    /**
     * Reads active_state through the provider; the tests expect 0 for a live or restored note and
     * 256 once it is deleted for good.
     */
    private int activeState(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, new String[] {"active_state"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Idling first lets the dialog appear before ShadowDialog.getLatestDialog is asked for it;
     * settling afterwards lets the list reload after the action.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainTest.settle();
    }

    @Test
    public void searchListsTheMatchingNotesAndKeepsTheQuery() throws Exception {
        insert("Shopping", "apples and pears");
        insert("Work", "call the bank");
        Main main = MainTest.launch(context);

        // Menu entry 5; the assertion below shows it brings up the search box.
        main.onMenuSelected(5);
        MainTest.settle();
        EditText box = main.findViewById(R.id.edit_search);
        assertTrue(box.isShown());
        box.setText("apples");
        MainTest.settle();
        ListView results = main.findViewById(R.id.result_list);
        // Settling let the filtered list load; only Shopping contains apples.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Shopping", title(results, 0));

        results.performItemClick(null, 0, results.getAdapter().getItemId(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened note is the notes URI with the clicked row's id appended, and the query
        // travels along as EXTRA_VIEW_KEYWORD.
        assertEquals(ContentUris.withAppendedId(NOTES, results.getAdapter().getItemId(0)), open.getData());
        assertEquals("apples", open.getStringExtra("EXTRA_VIEW_KEYWORD"));

        // The history keeps the last 8 queries, newest first, each once.
        for (int i = 1; i <= 8; i++) {
            box.setText("q" + i);
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        box.setText("apples");
        // Worked example: q1 to q8 fill the eight places, then apples goes in front and q1, the
        // oldest, drops out, leaving apples, q8, q7 down to q2.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        main.onMenuSelected(1);
        MainTest.settle();
        // The history is a JSON array string under HISTORY, read here only after menu entry 1 is
        // chosen and the screen has settled.
        JSONArray history = new JSONArray(context.getSharedPreferences("SEARCH_HISTORY", 0)
                .getString("HISTORY", "[]"));
        assertEquals(8, history.length());
        assertEquals("apples", history.getString(0));
        assertEquals("q8", history.getString(1));
        assertEquals("q2", history.getString(7));
    }

    @Test
    public void deletedNotesAreRestoredOrDeletedForGood() {
        Uri keep = insert("Keep", "k");
        Uri restore = insert("Restore", "r");
        Uri purge = insert("Purge", "p");
        Main main = MainTest.launch(context);
        // Only Restore and Purge go to the bin; Keep stays out and is checked at the end as
        // untouched.
        NoteActions.removeNotes(main, Arrays.asList(restore, purge));

        main.onMenuSelected(3);
        MainTest.settle();
        assertEquals(Arrays.asList("Purge", "Restore"), Arrays.asList(titlesInBin(main)));
        RecycleBinFragment bin = (RecycleBinFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content);
        // The sort menu's choice 2: by title.
        bin.actionHandler.onMenuAction(2, null, MenuActionHandler.MenuOrigin.MENUBAR_POPUP);
        MainTest.settle();
        ListView list = main.findViewById(R.id.list);
        assertEquals("Purge", title(list, 0));
        // After the title sort Restore sits at position 1, and a plain click opens it rather than
        // restoring it.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(restore, shadowOf(main).getNextStartedActivity().getData());

        list.setItemChecked(1, true);
        // Restores the checked row: its active_state goes back to 0 and it leaves the bin list.
        main.findViewById(R.id.bottom_menu_restore).performClick();
        MainTest.settle();
        assertEquals(0, activeState(restore));
        assertEquals(Arrays.asList("Purge"), Arrays.asList(titlesInBin(main)));

        list.setItemChecked(0, true);
        // Purge is now the only row, at position 0; permanent deletion asks for confirmation
        // first.
        main.findViewById(R.id.bottom_menu_permenently_delete).performClick();
        confirm();
        assertEquals(0, titlesInBin(main).length);
        assertEquals(256, activeState(purge));
        assertEquals(0, activeState(keep));
    }

    @Test
    public void emptyingTheBinDeletesAllInIt() {
        Uri a = insert("A", "a");
        Uri b = insert("B", "b");
        Main main = MainTest.launch(context);
        NoteActions.removeNotes(main, Arrays.asList(a, b));
        main.onMenuSelected(3);
        MainTest.settle();
        assertEquals(2, titlesInBin(main).length);

        ((SearchToolbar) main.getMenuBarView()).getButton(R.id.empty).performClick();
        // Confirms the empty action from the menu bar's empty button, which acts on every note in
        // the bin without any row being checked.
        confirm();
        assertEquals(0, titlesInBin(main).length);
        assertEquals(256, activeState(a));
        assertEquals(256, activeState(b));
    }
}
