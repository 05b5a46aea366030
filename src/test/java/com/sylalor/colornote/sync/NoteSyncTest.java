package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.sylalor.colornote.data.NoteColumns;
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
import com.sylalor.commons.reporter.Reporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {
    private SyncServer server;
    private Context context;
    private JsonRpcClient<ColornoteToken> rpc;
    private NoteItem db;
    private EventRegistry events;
    private final ClientSession device = new ClientSession("0123456789abcdef0123456789abcdef01234567",
            new ClientInfo("android", "normal", "4.1.9-11900", "test"));

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
        db = new LockingDatabaseProvider(new SqliteProvider(NoteProvider.getDatabaseManager(context)))
                .openWritable();
        events = new EventRegistry(new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        db.close();
        NoteProvider.closeDatabase();
        server.stop();
    }

    private Account signUp() throws Exception {
        EmailCredential credential = new EmailCredential("ann@example.com", "secret");
        AuthResult result = rpc.call("signup",
                new AuthRequest(AccountType.EMAIL, credential, device, KeyPair.generate(), null), null,
                new AuthRequestCodec().erasedView(), new AuthResultCodec().erasedView());
        return new AccountManager().createAccount(db, events, null, UUID.randomUUID(), credential,
                result.account, result.device);
    }

    private SyncSessionResult sync(Account account) throws Exception {
        SyncSession log = new SyncSession() {
            @Override public void begin() { }
            @Override public void close() { }
            @Override public void writeLog(ObjectListHolder holder) { }
        };
        return new SyncSessionRunner(UUID.randomUUID(), Reporter.of(context), events, db, account.id,
                new Callable<ClientSession>() {
                    @Override public ClientSession call() { return device; }
                }, new Runnable() {
                    @Override public void run() { }
                }, rpc, null, new SyncSessionRunner.ProgressCallback() {
                    @Override public void onProgress(int current, int total) { }
                }, "test", new SyncTracker(log, "test")).call();
    }

    @Test
    public void aNoteWrittenHereIsStoredEncryptedOnTheServer() throws Exception {
        Account account = signUp();
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("note_type", 0);
        values.put("color_index", 2);
        values.put("title", "Shopping");
        values.put("note", "milk and eggs");
        context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);

        SyncSessionResult result = sync(account);

        assertEquals(1, result.stats.checkinCount);
        Cursor c = db.queryRaw("SELECT uuid, revision, dirty, staged FROM notes", null);
        c.moveToFirst();
        String uuid = c.getString(0);
        assertEquals(result.lastSyncResult.headRevision, c.getLong(1));
        assertEquals(0, c.getInt(2) | c.getInt(3));
        c.close();
        Map<String, Object> stored = server.storedItem(account.id, uuid);
        String wire = stored.toString();
        assertFalse(wire.contains("Shopping"));
        assertFalse(wire.contains("milk"));
        assertTrue(((Map<?, ?>) stored.get("content")).get("encrypted") instanceof String);
    }

    @Test
    public void aNoteCheckedInElsewhereComesDownDecrypted() throws Exception {
        Account account = signUp();
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("note_type", 0);
        values.put("color_index", 3);
        values.put("title", "Trip");
        values.put("note", "passport, tickets");
        context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);
        sync(account);
        // this device now starts empty, as a second device of the account would
        db.updateRaw("DELETE FROM notes", new Object[]{});
        new AccountManager().updateBaseRevision(db, account.id, 0);

        SyncSessionResult result = sync(account);

        assertEquals(1, result.stats.checkoutCount);
        Cursor c = db.queryRaw("SELECT title, note, dirty FROM notes", null);
        assertTrue(c.moveToFirst());
        assertEquals("Trip", c.getString(0));
        assertEquals("passport, tickets", c.getString(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }

    @Test
    public void aNoteChangedOnBothDevicesKeepsTheNewerCopy() throws Exception {
        Account account = signUp();
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("note_type", 0);
        values.put("color_index", 1);
        values.put("title", "Plan");
        values.put("note", "first draft");
        android.net.Uri uri = context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, values);
        sync(account);
        Cursor c = db.queryRaw("SELECT uuid FROM notes", null);
        c.moveToFirst();
        String uuid = c.getString(0);
        c.close();

        // another device of the account checks in a later change of the same note
        SyncItem<EncryptedPacket> stored = new SyncItemMapper<EncryptedPacket>(new EncryptedPacketAdapter())
                .decode(server.storedItem(account.id, uuid));
        NoteBody<EncryptedPacket> newer = new EncryptPacketConverter(new PacketStringConverter(
                new EncryptedPacketCodec(account.accountState.common.nek))).convert(new NoteBody<String>(
                "Plan", "final version", 0, new Timestamp(System.currentTimeMillis() + 60000)));
        Map<Long, SyncRecord2<EncryptedPacket>> checkins = new HashMap<>();
        checkins.put(7L, new SyncRecord2<EncryptedPacket>(7L, stored.key, stored.status, newer));
        rpc.call("sync", new SyncRequest(account.id, device, account.repository, UUID.randomUUID(),
                        UUID.randomUUID(), new CheckoutRequestInfo(false, "test"), stored.key.revision,
                        checkins, account.getIdentityMap()), account.token,
                new SyncRequestCodec().erasedView(), new SyncResultCodec().erasedView());
        // and this device changes it too, earlier
        ContentValues edit = new ContentValues();
        edit.put("note", "second draft");
        context.getContentResolver().update(uri, edit, null, null);

        SyncSessionResult result = sync(account);

        assertEquals(1, result.stats.conflictCount);
        c = db.queryRaw("SELECT note FROM notes", null);
        c.moveToFirst();
        assertEquals("final version", c.getString(0));
        c.close();
    }
}
