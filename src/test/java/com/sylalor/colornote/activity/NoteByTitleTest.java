/*
 * Checks SendToNoteByTitle, which is opened by a VIEW intent on the notes URI followed by
 * title/<name>. For an existing title it starts a VIEW of that note's URI and finishes. For an
 * unknown title it shows the add menu, and once a type is picked it starts an INSERT with the
 * title as subject and the chosen type, then finishes. The provider's database is closed before
 * and after the test.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class NoteByTitleTest {
    @Before
    public void setUp() {
        NoteProvider.closeDatabase();
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private SendToNoteByTitle open(String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(NoteColumns.NoteColumnsKeys.CONTENT_URI, "title/" + title));
        return Robolectric.buildActivity(SendToNoteByTitle.class, intent).setup().get();
    }

    @Test
    public void titleUriOpensItsNoteOrCreatesOneOfTheChosenType() {
        Uri recipes = TestNotes.insert(RuntimeEnvironment.getApplication(), 0, 2, "Recipes", "soup");

        SendToNoteByTitle found = open("Recipes");
        Intent view = shadowOf(found).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data equals the URI that insert returned for the Recipes note.
        assertEquals(recipes, view.getData());
        assertTrue(found.isFinishing());

        SendToNoteByTitle missing = open("Packing");
        // The add menu offers text (0) and checklist (16); the checklist is chosen.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The row view, position and item id are passed as a real click would pass them.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        Intent create = shadowOf(missing).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, create.getAction());
        assertEquals("Packing", create.getStringExtra(Intent.EXTRA_SUBJECT));
        // The create intent carries type 16 in the type extra, with -1 as the default so a missing
        // extra cannot pass.
        assertEquals(16, create.getIntExtra("sylalor.intent.extra.TYPE", -1));
        assertTrue(missing.isFinishing());
    }
}
