/*
 * Exercises note synchronisation end to end under Robolectric, against a local SyncServer that
 * each test starts and stops, with ServerConfig.BASE_URI pointed at it for the test's length. Most
 * tests sign up an account over JSON-RPC, change notes through the content provider, NoteQuery or
 * the editor, and run a sync job. They then check both the local notes table (revision, dirty and
 * staged) and the item the server stored. checkInElsewhere plays a second device of the same
 * account by sending its own sync request with a later note timestamp, so the outcome of a
 * conflict can be observed. The remaining tests drive background paths: ForegroundTaskService
 * scheduling, the daily sync rule, and the services started when leaving the app or connecting
 * power.
 */
package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.NoteEditor;
import com.sylalor.colornote.activity.NoteEditorTest;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.service.BackgroundSyncCommon;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.service.LocalBackupService;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.sqlite.SqliteProvider;
import com.sylalor.colornote.store.wrapper.LockingDatabaseProvider;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthResult;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;
import com.sylalor.colornote.sync.protocol.SyncRequest;
import com.sylalor.colornote.sync.protocol.SyncRequestCodec;
import com.sylalor.colornote.sync.protocol.SyncResultCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SyncServer;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {
    /**
     * Local server started in setUp and stopped in tearDown; its uri() feeds both
     * ServerConfig.BASE_URI and the rpc endpoint.
     */
    private SyncServer server;
    private Context context;
    /**
     * Client that talks straight to the server's JSON-RPC endpoint, used for sign-up and to act as
     * a second device.
     */
    private JsonRpcClient<ColornoteToken> rpc;
    /**
     * Writable handle on the provider's own database manager, so raw SQL sees the sync columns
     * (uuid, revision, dirty, staged) that the tests assert on.
     */
    private NoteItem db;
    private EventRegistry events;
    /**
     * BASE_URI is a static that setUp overwrites, so its earlier value is kept here and put back
     * in tearDown for later tests.
     */
    private URI defaultServer;
    /**
     * Fixed client identity, sent both at sign-up and with the foreign check-ins of
     * checkInElsewhere.
     */
    private final ClientSession device = new ClientSession("0123456789abcdef0123456789abcdef01234567",
            new ClientInfo("android", "normal", "4.1.9-11900", "test"));

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        ServerConfig.BASE_URI = server.uri();
        context = RuntimeEnvironment.getApplication();
        // Closes whatever database the provider holds before this test opens its own handle on the
        // same manager.
        NoteProvider.closeDatabase();
        rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
        db = new LockingDatabaseProvider(new SqliteProvider(NoteProvider.getDatabaseManager(context)))
                .openWritable();
        events = ComponentRegistry.instance.getEventRegistry();
    }

    @After
    public void tearDown() {
        // Releases resources in roughly the reverse order of setUp; the server is stopped only
        // after BASE_URI has been restored.
        db.close();
        TestNotes.closeDatabase();
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
    }

    /**
     * Registers an email account on the server with a newly generated key pair. It then records
     * the returned account and device locally through AccountManager, so that sync jobs built from
     * ComponentRegistry find a signed-in account.
     */
    private Account signUp() throws Exception {
        EmailCredential credential = new EmailCredential("ann@example.com", "secret");
        AuthResult result = rpc.call("signup",
                new AuthRequest(AccountType.EMAIL, credential, device, KeyPair.generate(), null), null,
                new AuthRequestCodec().erasedView(), new AuthResultCodec().erasedView());
        return new AccountManager().createAccount(db, events, null, UUID.randomUUID(), credential,
                result.account, result.device);
    }

    /** One sync job, as the sync service runs it. */
    private void sync(Account account) throws Exception {
        // Every callback is a no-op, so a job that reports failure without throwing shows up only
        // through the assertions that follow it.
        SyncJobListener listener = new SyncJobListener() {
            @Override public void onError(AuthRequired error) { }
            @Override public void onError(UnsupportedClientVersion error) { }
            @Override public void onStarted() { }
            @Override public void onFailed(Exception e) { }
            @Override public void onSucceeded(Object object) { }
            @Override public void onFinished() { }
        };
        // Builds the job exactly as the component would and runs it synchronously on the calling
        // thread through call().
        ComponentRegistry.instance.getComponent(context).createSyncJob(
                new com.sylalor.colornote.sync.auth.SyncRequest(UUID.randomUUID(), "manual", "test", false),
                listener).call();
    }

    private long insertNote(String title, String text) {
        // TestNotes.insert returns the new note's content URI; parseId turns it into the row id
        // that the tests append to CONTENT_URI.
        return android.content.ContentUris.parseId(TestNotes.insert(context, 0, 2, title, text));
    }

    @Test
    public void aScheduledTaskIsReportedFinishedOnlyOnceItHasRun() throws Exception {
        ServiceController<ForegroundTaskService> controller = Robolectric.buildService(ForegroundTaskService.class).create();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        SyncCallback callback = new SyncCallback() {
            @Override public void onFinished() { finished.countDown(); }
            @Override public void onStart() { }
            @Override public void onFinish() { }
            @Override public void onError() { }
            @Override public void onCancel() { }
        };
        // The Runnable blocks on release, so the task cannot complete until the test lets it go.
        controller.get().schedule(1, new Notification(), new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, callback);

        // Count still 1 means onFinished has not fired while the task is blocked; after release it
        // must fire within 20 seconds.
        assertEquals(1, finished.getCount());
        release.countDown();
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        controller.destroy();
    }

    @Test
    public void aNoteWrittenHereIsStoredEncryptedOnTheServer() throws Exception {
        Account account = signUp();
        insertNote("Shopping", "milk and eggs");

        sync(account);

        Cursor c = db.queryRaw("SELECT uuid, revision, dirty, staged FROM notes", null);
        c.moveToFirst();
        String uuid = c.getString(0);
        assertTrue(c.getLong(1) > 0);
        // OR-ing the two flags gives 0 only when both are 0; for example dirty 0 and staged 1
        // gives 1 and fails.
        assertEquals(0, c.getInt(2) | c.getInt(3));
        c.close();
        Map<String, Object> stored = server.storedItem(account.id, uuid);
        String wire = stored.toString();
        assertFalse(wire.contains("Shopping"));
        assertFalse(wire.contains("milk"));
        // The content is expected as a map whose encrypted entry is a string, not as readable
        // fields.
        assertTrue(((Map<?, ?>) stored.get("content")).get("encrypted") instanceof String);
    }

    @Test
    public void aNoteCheckedInElsewhereComesDownDecrypted() throws Exception {
        Account account = signUp();
        insertNote("Trip", "passport, tickets");
        sync(account);
        // this device now starts empty, as a second device of the account would
        db.updateRaw("DELETE FROM notes", new Object[]{});
        // With the rows gone and the base revision back at 0, the next sync can only restore the
        // note by pulling it from the server and decrypting it.
        new AccountManager().updateBaseRevision(db, account.id, 0);

        sync(account);

        Cursor c = db.queryRaw("SELECT title, note, dirty FROM notes", null);
        assertTrue(c.moveToFirst());
        assertEquals("Trip", c.getString(0));
        assertEquals("passport, tickets", c.getString(1));
        assertEquals(0, c.getInt(2));
        // Exactly one row must come back, so a pulled note is not duplicated.
        assertFalse(c.moveToNext());
        c.close();
    }

    /** One column of the note's row, the sync columns included. */
    private String row(Uri uri, String column) throws Exception {
        // The column is pasted into the SQL text so callers can pass expressions such as "dirty |
        // staged"; the id is bound as a parameter. getString returns numbers as text, which is why
        // callers compare with "0".
        Cursor c = db.queryRaw("SELECT " + column + " FROM notes WHERE _id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))});
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** Another device of the account checks in a later change of the note. */
    private void checkInElsewhere(Account account, String uuid, String title, String text) throws Exception {
        // Decodes the server's copy to reuse its key and status, so the check-in refers to the
        // item the server already holds.
        SyncItem<EncryptedPacket> stored = new SyncItemMapper<EncryptedPacket>(new EncryptedPacketAdapter())
                .decode(server.storedItem(account.id, uuid));
        // The new body is encrypted with the account's nek and timestamped one minute ahead, which
        // makes it the newer copy against any local edit made during the test.
        NoteBody<EncryptedPacket> newer = new EncryptPacketConverter(new PacketStringConverter(
                new EncryptedPacketCodec(account.accountState.common.nek))).convert(new NoteBody<String>(
                title, text, 0, new Timestamp(System.currentTimeMillis() + 60000)));
        Map<Long, CheckinItem<EncryptedPacket>> checkins = new HashMap<>();
        // The same id, 7, is used both as the map key and inside CheckinItem.
        checkins.put(7L, new CheckinItem<EncryptedPacket>(7L, stored.key, stored.status, newer));
        // Sent with the account's token and the stored key's revision, as a separate sync call
        // that bypasses this device's local database.
        rpc.call("sync", new SyncRequest(account.id, device, account.repository, UUID.randomUUID(),
                        UUID.randomUUID(), new CheckoutRequestInfo(false, "test"), stored.key.revision,
                        checkins, account.getIdentityMap()), account.token,
                new SyncRequestCodec().erasedView(), new SyncResultCodec().erasedView());
    }

    @Test
    public void aNoteChangedOnBothDevicesKeepsTheNewerCopy() throws Exception {
        Account account = signUp();
        long id = insertNote("Plan", "first draft");
        android.net.Uri uri = android.content.ContentUris.withAppendedId(
                NoteColumns.NoteColumnsKeys.CONTENT_URI, id);
        sync(account);
        Cursor c = db.queryRaw("SELECT uuid FROM notes", null);
        c.moveToFirst();
        String uuid = c.getString(0);
        c.close();

        checkInElsewhere(account, uuid, "Plan", "final version");
        // and this device changes it too, earlier
        ContentValues edit = new ContentValues();
        edit.put("note", "second draft");
        context.getContentResolver().update(uri, edit, null, null);

        sync(account);

        c = db.queryRaw("SELECT note, dirty FROM notes", null);
        c.moveToFirst();
        assertEquals("final version", c.getString(0));
        // dirty 0 shows the local edit was settled by the sync rather than left pending.
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void aDeletedNoteIsDeletedOnTheServer() throws Exception {
        Account account = signUp();
        long id = insertNote("Old", "not needed");
        sync(account);
        Cursor c = db.queryRaw("SELECT uuid, revision FROM notes", null);
        c.moveToFirst();
        String uuid = c.getString(0);
        long revision = c.getLong(1);
        c.close();

        NoteQuery.purgeNote(context, android.content.ContentUris.withAppendedId(
                NoteColumns.NoteColumnsKeys.CONTENT_URI, id));
        sync(account);

        // a note deleted for good goes up as an empty, hidden item
        Map<String, Object> stored = server.storedItem(account.id, uuid);
        assertEquals("hidden", stored.get("state"));
        assertTrue(((Number) stored.get("revision")).longValue() > revision);
    }

    @Test
    public void aRecolouredAndABinnedNoteSyncTheirNewStatus() throws Exception {
        Account account = signUp();
        Uri recoloured = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                insertNote("Paint", "the fence"));
        Uri binned = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                insertNote("Old", "not needed"));
        sync(account);

        NoteQuery.setColor(context, recoloured, 5, 0);
        NoteQuery.removeNote(context, binned, 0);
        sync(account);

        // Ordering by _id puts the recoloured note, inserted first, on the first row and the
        // binned note on the second.
        Cursor c = db.queryRaw("SELECT uuid, dirty | staged FROM notes ORDER BY _id", null);
        c.moveToFirst();
        Map<String, Object> stored = server.storedItem(account.id, c.getString(0));
        assertEquals(5, ((Number) stored.get("color_index")).intValue());
        // The content must still be present after the recolour, showing that only the status
        // changed.
        assertTrue(stored.get("content") instanceof Map);
        assertEquals(0, c.getInt(1));
        c.moveToNext();
        // Binning through removeNote gives state "deleted", unlike purgeNote in the test above,
        // which gives "hidden".
        assertEquals("deleted", server.storedItem(account.id, c.getString(0)).get("state"));
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void aNoteRecolouredHereAndEditedElsewhereEndsItsSyncWithTheNewerCopy() throws Exception {
        final Account account = signUp();
        insertNote("Tools", "hammer");
        Uri uri = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                insertNote("Bike repair", "new chain"));
        sync(account);
        checkInElsewhere(account, row(uri, "uuid"), "Bike repair", "new chain and tyre");
        NoteQuery.setColor(context, uri, 5, 0);

        // The sync runs on a daemon thread with a 20-second join, so a job that never returns
        // fails the assertion below instead of hanging the run.
        Thread job = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(account);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        job.setDaemon(true);
        job.start();
        job.join(20000);
        assertFalse("the sync ended", job.isAlive());
        // The remote text wins, and the note ends with no pending flags.
        assertEquals("new chain and tyre", row(uri, "note"));
        assertEquals("0", row(uri, "dirty | staged"));
    }

    @Test
    public void aTitleChangedInTheEditorReachesTheServer() throws Exception {
        Account account = signUp();
        Uri uri = ContentUris.withAppendedId(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                insertNote("Seed order", "tomatoes"));
        sync(account);

        // Opens the saved note in the editor for editing through the helper in NoteEditorTest.
        ActivityController<NoteEditor> editor = NoteEditorTest.open(new Intent(Intent.ACTION_EDIT, uri));
        editor.get().<EditText>findViewById(R.id.edit_title).setText("Seed order 2027");
        // Leaving with back is the path by which the edited title is expected to be saved before
        // the editor is torn down.
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        sync(account);

        SyncItem<EncryptedPacket> stored = new SyncItemMapper<EncryptedPacket>(new EncryptedPacketAdapter())
                .decode(server.storedItem(account.id, row(uri, "uuid")));
        // The server copy is decrypted with the account's nek to compare the title in plain text.
        assertEquals("Seed order 2027", new DecryptPacketConverter(new EncryptedPacketCodec(
                account.accountState.common.nek)).convert(stored.data.title));
    }

    @Test
    public void theDailySyncRunsWhenItsRuleSaysSo() throws Exception {
        Account account = signUp();
        insertNote("Daily", "synced by the daily job");
        // notes not yet synced force the daily sync
        assertTrue(BackgroundSyncCommon.needsDailySync(context));

        // Binds the real SyncService into the shadow application, so the bindService call made by
        // runSynchronousSync reaches it.
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(null));
        // The blocking sync runs on its own thread while this thread idles the main looper every 5
        // ms, up to 20 seconds, so that work posted to the main thread can run.
        Thread daily = new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundSyncCommon.runSynchronousSync(context, true, false, "daily");
            }
        });
        daily.start();
        long end = System.currentTimeMillis() + 20000;
        while (daily.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("the daily sync ended", daily.isAlive());

        Cursor c = db.queryRaw("SELECT uuid, dirty FROM notes", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(1));
        assertTrue(server.storedItem(account.id, c.getString(0)) != null);
        c.close();
        // the next one waits 18 hours
        assertTrue(AuthStorage.getLastDailySyncTime(context) > 0);
        // Once the daily sync has run and its time is recorded, the rule must no longer ask for
        // another one.
        assertFalse(BackgroundSyncCommon.needsDailySync(context));
    }

    /** The services started since the last call, by class name and START_PARAM. */
    private List<String> startedServices(List<Intent> syncs) {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BackgroundSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                syncs.add(intent);
                started.add("sync " + intent.getIntExtra("START_PARAM", 1));
            } else if (LocalBackupService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add("backup");
            }
        }
        return started;
    }

    /** Main from the launcher, left with the back key. */
    private void leaveMain() {
        // setup() runs the launcher activity through create, start and resume before it is left
        // with back.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        main.get().onBackPressed();
        main.pause().stop().destroy();
    }

    @Test
    public void leavingTheAppOrANoteOfAWidgetAndConnectingPowerSyncInTheBackgroundWhenSignedIn() throws Exception {
        long id = insertNote("Widget", "opened from the home screen");
        List<Intent> syncs = new ArrayList<>();
        leaveMain();
        assertEquals(Arrays.asList("backup"), startedServices(syncs));

        Account account = signUp();
        leaveMain();
        ActivityController<NoteEditor> editor = Robolectric.buildActivity(NoteEditor.class,
                NoteIntents.viewNoteIntent(context, NoteColumns.NoteColumnsKeys.CONTENT_URI, id, "WIDGET")
                        .setClassName(context, NoteEditor.class.getName())).setup();
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Idling the main looper delivers the power broadcast so that its receiver can start its
        // service before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sync 2", "backup", "sync 5", "sync 4"), startedServices(syncs));

        // the exit sync runs as the system starts it, and the note reaches the server
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(null));
        // A one-element array lets the anonymous callback set a flag that the polling loop below
        // can read.
        final boolean[] ended = new boolean[1];
        ResultCallback onEnd = new ResultCallback() {
            @Override
            public void onResult(SyncKey key, Object result) {
                ended[0] = true;
            }
        };
        events.register(onEnd, SyncEventType.SyncJobEnd);
        // Replays the first captured sync intent through BackgroundSyncService, as the system
        // would start it, then polls the main looper until a SyncJobEnd event arrives or 20
        // seconds pass.
        Robolectric.buildService(BackgroundSyncService.class, syncs.get(0)).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!ended[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Cursor c = db.queryRaw("SELECT uuid FROM notes", null);
        c.moveToFirst();
        assertTrue(server.storedItem(account.id, c.getString(0)) != null);
        c.close();
    }
}
