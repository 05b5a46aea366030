/*
 * Tests the sync account's lifecycle against a local SyncServer. A revoked token leads to a
 * re-login notification and a new sign-in, the sync job handles a redirected device and a rebuilt
 * repository, and passwords are checked. A dropout is followed by the server-ordered wipe-out, and
 * the account can be deleted from the account screen. setUp points ServerConfig.BASE_URI at the
 * server and builds a JSON-RPC client on its /api/v1/jsonrpc endpoint. The tests use that client
 * to sign up and to probe the server's state directly, and signUp() then stores the account
 * locally as the app does. Many steps poll the main looper against a deadline because tasks and
 * sync jobs finish on other threads. tearDown closes the database and restores BASE_URI.
 */
package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthResult;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;
import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.convert.IdentityConverter;

import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import standin.SyncServer;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class AccountLifecycleTest {
    private SyncServer server;
    private URI defaultServer;
    private Context context;
    private JsonRpcClient<ColornoteToken> rpc;
    /**
     * One fixed device session and one e-mail credential serve both sign-up and the later raw
     * login calls, so they always name the same device and account.
     */
    private final ClientSession device = new ClientSession("0123456789abcdef0123456789abcdef01234567",
            new ClientInfo("android", "normal", "4.1.9-11900", "test"));
    private final EmailCredential credential = new EmailCredential("ann@example.com", "secret");

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        ServerConfig.BASE_URI = server.uri();
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        // The client runs over the app's own transport, so these probe calls take the same HTTP
        // path as the app's requests.
        rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
    }

    @After
    public void tearDown() {
        TestNotes.closeDatabase();
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
    }

    private AuthResult call(String method, AuthRequest request) throws JsonRpcErrorException {
        return rpc.call(method, request, null, new AuthRequestCodec().erasedView(),
                new AuthResultCodec().erasedView());
    }

    /** Signs up on the server and keeps the account on this device, as a sign-up does. */
    private Account signUp() throws Exception {
        // Sign-up sends a newly generated KeyPair; the later login probes pass null in that place.
        AuthResult result = call("signup",
                new AuthRequest(AccountType.EMAIL, credential, device, KeyPair.generate(), null));
        NoteItem db = ComponentRegistry.instance.getComponent(context).getSyncConnectionFactory()
                .openWritable();
        try {
            // The server's account and device results are stored under a fresh random UUID, and
            // the connection is closed in finally even if the store throws.
            return new AccountManager().createAccount(db,
                    ComponentRegistry.instance.getEventRegistry(), null, UUID.randomUUID(), credential,
                    result.account, result.device);
        } finally {
            db.close();
        }
    }

    private DropoutTask.DropoutResult dropout() throws Exception {
        final List<DropoutTask.DropoutResult> results = new ArrayList<>();
        // The listener collects results; execute then get waits for the background work, and
        // idling the main looper delivers onResult, so results holds the one outcome.
        DropoutTask task = DropoutTask.create(context, new DropoutTask.DropoutListener() {
            @Override public void onStart() { }
            @Override public void onResult(DropoutTask.DropoutResult result) { results.add(result); }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void aRefusedTokenAsksToSignInAgainAndTheNotificationSignsTheAccountInAgain() throws Exception {
        Account account = signUp();
        // Revoking the account's devices on the server makes the stored token refused at the next
        // sync.
        server.revokeDevices(account.id);
        final boolean[] over = new boolean[1];
        SyncService service = Robolectric.setupService(SyncService.class);
        // performAutoSync returns before the job ends; over[0] flips in onFinished, and the loop
        // waits up to 20 seconds for it.
        service.performAutoSync(new com.sylalor.colornote.sync.auth.SyncRequest(UUID.randomUUID(),
                "daily", "test", false), new BackgroundSyncListener(context, true) {
            // the job runner calls onFinished last
            @Override public void onFinished() { over[0] = true; }
        });
        long end = System.currentTimeMillis() + 20000;
        while (!over[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Notification relogin = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(21);
        Intent reloginIntent = shadowOf(relogin.contentIntent).getSavedIntent();
        assertEquals("note.sylalor.intent.action.SYNC_RELOGIN", reloginIntent.getAction());

        // the re-login screen knows the account's e-mail: its password signs it in again
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class, reloginIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The e-mail field is filled from the stored account before any click; email_signin leads
        // to the password entry and colornote_signin submits it.
        assertEquals("ann@example.com", ((EditText) screen.findViewById(R.id.edit_email)).getText().toString());
        screen.findViewById(R.id.email_signin).performClick();
        ((EditText) screen.findViewById(R.id.edit_password)).setText("secret");
        screen.findViewById(R.id.colornote_signin).performClick();
        end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The screen finishing marks a completed sign-in; the same account id with a new token
        // shows the device signed in again and no new account was made.
        assertTrue(screen.isFinishing());
        Account again = localAccount();
        assertEquals(account.id, again.id);
        assertNotEquals(account.token.token, again.token.token);
    }

    /** One sync job, off the main thread as the sync service runs it (a wipe-out needs that). */
    private Object syncJob() throws Exception {
        // The job runs on a plain thread while this thread keeps idling the main looper, which the
        // job may post to; get() rethrows a job failure inside an ExecutionException.
        FutureTask<Object> sync = new FutureTask<Object>(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return ComponentRegistry.instance.getComponent(context).createSyncJob(
                        new com.sylalor.colornote.sync.auth.SyncRequest(UUID.randomUUID(), "manual",
                                "test", false), null).call();
            }
        });
        new Thread(sync).start();
        while (!sync.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return sync.get();
    }

    private Account localAccount() throws Exception {
        return new AccountManager().findActiveAccount(ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable());
    }

    @Test
    public void aMovedDeviceSignsInSilentlyAndARebuiltRepositoryIsSyncedAgain() throws Exception {
        Account account = signUp();
        // After the redirection order the next sync signs the device in again without any screen,
        // so the id stays and the token changes.
        server.orderRedirection(account.id);
        assertNotNull(syncJob());
        Account moved = localAccount();
        assertEquals(account.id, moved.id);
        assertNotEquals(account.token.token, moved.token.token);

        // After a repository rebuild the next sync must take up the new repository id.
        server.rebuildRepository(account.id);
        assertNotNull(syncJob());
        assertNotEquals(account.repository, localAccount().repository);
    }

    /** What a credentials check of this device's account with the password reports. */
    private Object check(String password) throws Exception {
        final List<Object> results = new ArrayList<>();
        // The task checks the stored account's e-mail with the given password; every callback adds
        // to results, so the first outcome is returned, "ok" on success or the exception.
        AuthenticateTask task = AuthenticateTask.createForEmail(context, password,
                new AuthenticateTask.AuthenticateListener() {
                    @Override public void onStarted() { }
                    @Override public void onFinished() { }
                    @Override public void onSucceeded(Object object) { results.add("ok"); }
                    @Override public void onFailed(Exception e) { results.add(e); }
                    @Override public void onError(PasswordNotMatch e) { results.add(e); }
                    @Override public void onError(UserNotFound e) { results.add(e); }
                    @Override public void onError(AccountNotMatch e) { results.add(e); }
                });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void credentialsAreCheckedAndDropoutEndsTheAccountOnTheServerAndThenOnTheDevice() throws Exception {
        // without a local account there is nothing to drop
        assertEquals(DropoutTask.DropoutResult.ERROR_ACCOUNT, dropout());

        Account signedIn = signUp();
        assertEquals("ok", check("secret"));
        // A wrong password surfaces as PasswordNotMatch through its own callback, not onFailed.
        assertTrue(check("wrong") instanceof PasswordNotMatch);

        assertEquals(DropoutTask.DropoutResult.SUCCESS, dropout());
        // Once the server has dropped the account, the right password gives UserNotFound.
        assertTrue(check("secret") instanceof UserNotFound);

        // the server orders the device to wipe its data on its next sync; it clears the notes
        // and reports the wipe-out complete, which ends its token
        Account account = signedIn;
        // A note inserted now must be gone after the wipe-out sync, which shows the local notes
        // were cleared.
        TestNotes.insert(context, 0, 1, "Plan", "kept until the wipe-out");
        try {
            // The wipe-out sync ends in failure, which FutureTask.get reports as an
            // ExecutionException with a SyncException cause.
            syncJob();
            fail("a wiped-out sync does not succeed");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof SyncException);
        }
        Cursor notes = context.getContentResolver().query(NoteColumns.NoteColumnsKeys.CONTENT_URI,
                null, null, null, null);
        assertEquals(0, notes.getCount());
        notes.close();
        try {
            // Identity converters send the empty map as it is and return the raw reply, since only
            // the error code matters here.
            rpc.call("deviceWipeoutComplete", new HashMap<String, Object>(), account.token,
                    new IdentityConverter<Object>(), new IdentityConverter<Object>());
            fail("the token ended with the wipe-out");
        } catch (JsonRpcErrorException e) {
            assertEquals(446, e.getCode());
        }
        try {
            // Logging in with the same credential shows whether the account is still on the
            // server.
            call("login", new AuthRequest(AccountType.EMAIL, credential, device, null, null));
            fail("a dropped account must be gone");
        } catch (JsonRpcErrorException e) {
            assertEquals(445, e.getCode());
        }
        // the wipe-out signed the device out: there is no account left to drop
        assertEquals(DropoutTask.DropoutResult.ERROR_ACCOUNT, dropout());
    }

    /** Types the text into the latest dialog's field and confirms it. */
    private static void confirm(String text) {
        // This uses the latest AlertDialog, the one the delete button just opened, and its view
        // must be the EditText itself for the cast to work.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theAccountScreenDeletesTheAccountOnceItsPasswordIsConfirmed() throws Exception {
        Account account = signUp();
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.btn_delete_account).performClick();
        // A wrong password goes first, and the loop waits up to 20 seconds for the latest dialog
        // to show the incorrect-password message.
        confirm("wrong");
        String refused = context.getString(R.string.msg_incorrect_password);
        long end = System.currentTimeMillis() + 20000;
        while (!refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling one second of looper time lets the dismissal and any delayed posts run before the
        // second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        screen.findViewById(R.id.btn_delete_account).performClick();
        confirm("secret");
        end = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A login refused with 445 shows the account is gone on the server.
        try {
            call("login", new AuthRequest(AccountType.EMAIL, credential, device, null, null));
            fail("the account is deleted on the server");
        } catch (JsonRpcErrorException e) {
            assertEquals(445, e.getCode());
        }
        // the background sync the screen starts carries out the server's wipe-out
        Intent sync;
        do {
            // The screen starts BackgroundSyncService; queued services are drained until it turns
            // up, because Robolectric only records a started service and does not run it.
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!BackgroundSyncService.class.getName().equals(sync.getComponent().getClassName()));
        // The service is started by hand with the captured intent, so the server's wipe-out runs.
        Robolectric.buildService(BackgroundSyncService.class, sync).create().startCommand(0, 1);
        end = System.currentTimeMillis() + 20000;
        // The wipe-out signs the device out in the background, so the loop waits for isSignedIn to
        // turn false, after which no active account remains.
        while (ColorNoteApp.isSignedIn(context) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(ColorNoteApp.isSignedIn(context));
        assertNull(localAccount());
    }
}
