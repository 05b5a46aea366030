package com.sylalor.colornote.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class AppActionHandlerTest {
    private static final Uri NOTES = NoteColumns.NoteColumnsKeys.CONTENT_URI;
    private Activity activity;

    @Before
    public void setUp() {
        NoteProvider.closeDatabase();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
    }

    private static Intent link(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("colornote://appaction" + link));
        intent.putExtra("actions.fulfillment.extra.ACTION_TOKEN", link);
        return intent;
    }

    /** Waits for the status reported for the link. */
    private static String status(String link) throws InterruptedException {
        // Each of up to 500 rounds runs queued main-looper work and then sleeps 10 ms so
        // background work can finish, which gives about 5 seconds before the AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Action> ended = FirebaseUserActions.getInstance().getEndedActions();
            // Only the newest ended action is compared, and the list is never cleared, so a link
            // must differ from the one handled just before it, or the earlier report would be
            // taken as its answer.
            if (!ended.isEmpty() && ended.get(ended.size() - 1).getActionToken().equals(link)) {
                return ended.get(ended.size() - 1).getActionStatus();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no status for " + link);
    }

    /** Handles the link and returns the status reported for it. */
    private String act(String link) throws InterruptedException {
        Intent intent = link(link);
        // Without this check, a link the handler did not recognize would only fail later, as a
        // timeout in status.
        assertTrue(AppActionHandler.isAppActionIntent(intent));
        AppActionHandler.handleAppAction(activity, intent);
        return status(link);
    }

    private static final String DONE = "http://schema.org/CompletedActionStatus";
    private static final String FAILED = "http://schema.org/FailedActionStatus";

    private Cursor notes() {
        // Sorting by _id lets moveToLast reach the note with the highest id, which the test takes
        // as the one just created.
        return activity.getContentResolver().query(NOTES, null, null, null, "_id");
    }

    @Test
    public void documentActionsCreateThenOpenAndEditTheNote() throws Exception {
        // The query is URL-decoded, so call%20Ann is stored as the note text "call Ann".
        assertEquals(DONE, act("/create_digital_document?name=Memo&articleBody=call%20Ann"));
        Cursor c = notes();
        c.moveToLast();
        long id = c.getLong(c.getColumnIndex("_id"));
        assertEquals("Memo", c.getString(c.getColumnIndex("title")));
        assertEquals("call Ann", c.getString(c.getColumnIndex("note")));
        c.close();
        Uri uri = ContentUris.withAppendedId(NOTES, id);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());

        // Without a description, get and update fall back to the note the last action used.
        assertEquals(DONE, act("/get_digital_document"));
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(DONE, act("/update_digital_document?description=call"));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(uri, edit.getData());

        // A create with neither name nor body fails, and the null shows that no activity was
        // queued.
        assertEquals(FAILED, act("/create_digital_document"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void itemListActionsCreateFindAndExtendAList() throws Exception {
        assertEquals(DONE, act("/create_item_list?name=Shop&itemListElementName=eggs"));
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, create.getAction());

        // The test inserts the Shop note itself, because under Robolectric the insert activity is
        // only recorded and never runs.
        Uri shop = activity.getContentResolver().insert(NOTES, TestNotes.values(16, 4, "Shop", "[ ] eggs"));

        assertEquals(DONE, act("/get_item_list?name=Shop"));
        assertEquals(shop, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(FAILED, act("/get_item_list?name=Nothing"));

        assertEquals(DONE, act("/update_item_list?name=Shop&itemListElementName=bread"));
        Cursor c = activity.getContentResolver().query(shop, null, null, null, null);
        c.moveToFirst();
        // Worked example: the stored "[ ] eggs" gains "\n[ ] bread\n", so the new item goes on its
        // own line and the text ends with a newline.
        assertEquals("[ ] eggs\n[ ] bread\n", c.getString(c.getColumnIndex("note")));
        c.close();
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertEquals(FAILED, act("/delete_everything"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mainHandlesLinksAndOpensFeatures() throws Exception {
        // Main receives the link as its launch intent, so its own startup must pass app-action
        // intents to the handler; status is read directly because act is not used. The calendar
        // feature is reported done, while the games feature is reported failed.
        Robolectric.buildActivity(Main.class, link("/open_app_feature?feature=calendar")).setup();
        assertEquals(DONE, status("/open_app_feature?feature=calendar"));
        Robolectric.buildActivity(Main.class, link("/open_app_feature?feature=games")).setup();
        assertEquals(FAILED, status("/open_app_feature?feature=games"));
    }
}
