/*
 * Boots the application under Robolectric and checks, in one pass, that the component graph it
 * builds is wired together. The component registered for the application holds that application as
 * its context. Its event registry delivers a database change posted by the provider, once the main
 * looper runs. The reporter logs a payload stamped with the package name, the sync connection
 * factory opens the notes table, and the sync record control stores an auth time. Every step uses
 * the one component fetched from ComponentRegistry.
 */
package com.sylalor.colornote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.sync.ResultCallback;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.commons.reporter.Reporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorNoteAppTest {

    @Test
    public void appStartWiresTheComponentGraph() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ColorNoteApp);
        // The static flag must already be set by the time Robolectric hands out the application,
        // before the registry is asked for the component.
        assertTrue(ColorNoteApp.isInitialized());
        ColorNoteComponent component = ComponentRegistry.instance.getComponent(app);
        assertSame(app, component.getContext());

        // The event bus delivers what the provider posts on the main thread.
        final List<SyncEventType> received = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(SyncKey k, Object result) {
                received.add(k.item);
            }
        };
        SyncKey key = component.getEventRegistry().register(callback, SyncEventType.DatabaseChanged);
        NoteProvider.closeDatabase();
        NoteProvider.notifyDatabaseChanged(app);
        // The provider posts its change notice to the main looper, so without this idle the list
        // would still be empty; one entry shows that a single notify gave one callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The key returned by the component's event registry is accepted by the registry-wide
        // event bus, and unregistering it keeps it from firing in later steps.
        assertTrue(ComponentRegistry.instance.getEventBus().unregister(key));

        // The reporter sends with the application's package info.
        ShadowLog.clear();
        Reporter.newReport().error("APP_TEST").send();
        // Clearing the log first makes index 0 the report just sent under the ColorNote.Report
        // tag.
        String payload = ShadowLog.getLogsForTag("ColorNote.Report").get(0).msg;
        assertTrue(payload, payload.contains("\"packageName\":\"" + app.getPackageName() + "\""));

        // The connection factory opens the notes database.
        SyncConnection connection = component.getSyncConnectionFactory().openReadable();
        try {
            Cursor c = connection.queryRaw("SELECT count(*) FROM notes", null);
            assertTrue(c.moveToFirst());
            // A new database holds no notes, so the count is 0.
            assertEquals(0, c.getInt(0));
            c.close();
        } finally {
            connection.close();
        }

        // The sync history keeps an auth record.
        component.getSyncRecordControl().addAuthRecord();
        assertNotNull(component.getSyncRecordControl().loadSyncRecord().getLastAuthTime());
    }
}
