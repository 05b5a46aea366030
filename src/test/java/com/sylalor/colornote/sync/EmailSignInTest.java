/*
 * Drives e-mail sign-in end to end against a local sync server started for each test. Each test
 * first signs an address up directly over JSON-RPC, then signs in through SyncService or the sync
 * screen, and checks the listener's callbacks, the message shown and the account stored on the
 * device. startServer points the static ServerConfig.BASE_URI at the test server and closes the
 * note database; stopServer restores the URI, closes the database again and stops the server.
 * Sign-in results arrive asynchronously, so the tests repeatedly idle the main looper and sleep
 * until the job reports onFinished.
 */
package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.db.convert.IdentityConverter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.TestNotes;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.sync.auth.callback.EmailLoginListener;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    private SyncServer server;
    /**
     * Holds the URI that was there before startServer replaced it. stopServer puts it back,
     * because BASE_URI is static and would otherwise leave later tests pointing at a stopped
     * server.
     */
    private URI defaultServer;
    /**
     * Raw JSON-RPC client. In this class it is used only by signUpElsewhere, so a sign-up reaches
     * the server without touching this device's account storage.
     */
    private JsonRpcClient<ColornoteToken> client;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, which is why the address is always read back through
        // server.uri() rather than fixed.
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        ServerConfig.BASE_URI = server.uri();
        // Closes the database held through the static NoteProvider, so nothing opened by an
        // earlier test is reused here.
        NoteProvider.closeDatabase();
        // The endpoint is resolved against the test server's URI, so it follows whatever port was
        // chosen.
        client = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
    }

    @After
    public void stopServer() {
        // Restored before the server stops, so no later code sees the dead address.
        ServerConfig.BASE_URI = defaultServer;
        TestNotes.closeDatabase();
        server.stop();
    }

    /** Signs the address up on the server from another device. */
    private void signUpElsewhere(String email, String password) throws Exception {
        // Builds the signup parameters as plain nested maps: the credentials, a device with a
        // fixed id and an empty info map, and two key strings under nek.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        Map<String, Object> device = new HashMap<>();
        device.put("id", "fedcba9876543210fedcba9876543210fedcba98");
        device.put("info", new HashMap<String, Object>());
        Map<String, Object> nek = new HashMap<>();
        nek.put("key128", "AAAAAAAAAAAAAAAAAAAAAA==");
        nek.put("key256", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        Map<String, Object> params = new HashMap<>();
        // Uses the authority string of the e-mail account type, so the server reads the
        // credentials as an address and password.
        params.put("authority", AccountType.EMAIL.authority);
        params.put("credentials", credentials);
        params.put("device", device);
        params.put("nek", nek);
        // IdentityConverter on both sides sends the maps as they are and returns the raw result,
        // which is thrown away. The null goes where other calls pass an account token, since no
        // account exists yet.
        client.call("signup", params, null, new IdentityConverter<Object>(), new IdentityConverter<Object>());
    }

    /** Result of one sign-in through the sync service: what the listener heard. */
    static class Heard implements EmailLoginListener {
        /**
         * Each field is written by one callback and read only after runUntil returns. mapped
         * receives the typed PasswordNotMatch or UserNotFound errors, and failed receives whatever
         * onFailed gets.
         */
        Object succeeded;
        Exception failed;
        Exception mapped;
        /**
         * Set only by onFinished; runUntil polls it to know when the other fields are final.
         */
        boolean over;

        @Override public void onError(PasswordNotMatch e) { mapped = e; }
        @Override public void onError(UserNotFound e) { mapped = e; }
        @Override public void onStarted() { }
        @Override public void onSucceeded(Object object) { succeeded = object; }
        @Override public void onFailed(Exception e) { failed = e; }
        // the job runner calls onFinished last
        @Override public void onFinished() { over = true; }
    }

    /**
     * Alternates idling the main looper, which delivers queued callbacks, with a 5 ms sleep, for
     * at most 20000 ms. The final assert fails the test when onFinished never came, instead of
     * letting later asserts read half-filled fields.
     */
    static void runUntil(Heard heard) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!heard.over && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("the job ended", heard.over);
    }

    /**
     * Opens a readable sync connection from the app component and closes it in finally, so the
     * lookup leaves no connection open even when it throws. Tests treat a null result as no
     * signed-in account.
     */
    private static Account activeAccount(Context context) throws Exception {
        SyncConnection connection = ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable();
        try {
            return new AccountManager().findActiveAccount(connection);
        } finally {
            connection.close();
        }
    }

    @Test
    public void signsInByEmailAndRefusesAWrongPasswordWithItsMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The address is signed up with a capital letter, but sign-in below uses lowercase. The
        // wrong-password and success cases therefore also check that the account is found
        // regardless of case.
        signUpElsewhere("Ann@example.com", "secret");
        // setupService creates the service and runs its onCreate before any call.
        SyncService service = Robolectric.setupService(SyncService.class);

        Heard wrong = new Heard();
        service.loginWithEmail("ann@example.com", "wrong", wrong);
        runUntil(wrong);
        // A wrong password arrives through the typed onError rather than onFailed, and
        // ErrorMessages maps it to the incorrect-password string.
        assertTrue(wrong.mapped instanceof PasswordNotMatch);
        assertEquals(context.getString(R.string.msg_incorrect_password),
                ErrorMessages.getMessage(context, wrong.mapped));
        Heard unknown = new Heard();
        // An address that was never signed up yields UserNotFound.
        service.loginWithEmail("bob@example.com", "secret", unknown);
        runUntil(unknown);
        assertTrue(unknown.mapped instanceof UserNotFound);
        // Neither refusal may leave an account stored on the device.
        assertNull(activeAccount(context));

        Heard right = new Heard();
        service.loginWithEmail("ann@example.com", "secret", right);
        runUntil(right);
        // Only the correct password stores an account: its preferred address is the lowercase one,
        // and it has a token for later calls.
        assertNull(right.failed);
        Account account = activeAccount(context);
        assertNotNull(account);
        assertEquals("ann@example.com", account.findPreferredEmail());
        assertNotNull(account.token);
    }

    @Test
    public void aRefusedPasswordLeavesItsMessageOnTheSignInScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signUpElsewhere("ann@example.com", "secret");
        SyncService service = Robolectric.setupService(SyncService.class);
        // Makes a bindService for SyncService from the activity connect to this service instance's
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        // setup takes the activity through create, start and resume, and idling then runs the work
        // queued on the main looper.
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Switches the screen to the e-mail form before its fields are filled in.
        activity.findViewById(R.id.email_signin).performClick();
        ((EditText) activity.findViewById(R.id.edit_email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("wrong");
        activity.findViewById(R.id.colornote_signin).performClick();

        TextView message = activity.findViewById(R.id.message);
        View progress = activity.findViewById(R.id.sync_progress);
        // Waits up to 10000 ms for the end state, with the message visible and the progress view
        // gone. Both must hold at once, so a screen that is still showing progress keeps the loop
        // going.
        long end = System.currentTimeMillis() + 10000;
        while (!(message.getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        String refused = context.getString(R.string.msg_incorrect_password);
        // The refusal must appear both as a toast and as the inline message, with the same text.
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(refused, message.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // The refused sign-in stores no account.
        assertNull(activeAccount(context));
    }
}
