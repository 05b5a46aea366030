/*
 * Tests sign-up and sign-in with Google and Facebook identities against a local sync server, both
 * by calling SyncService directly and by driving the sync screen. ExternalSignIn supplies the
 * identity-provider input for a name: a Google token response, or a Facebook bundle that
 * FacebookBundleConverter parses. setUp points the static ServerConfig.BASE_URI at a server on a
 * free port and creates the service every test uses. tearDown first waits for that service's jobs,
 * then closes the database, restores the URI and stops the server. Asynchronous results are
 * awaited by idling the main looper in 5 ms steps for up to 20 seconds.
 */
package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AppEnvironment;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.callback.FacebookAuthListener;
import com.sylalor.colornote.sync.auth.callback.GoogleSignUpListener;
import com.sylalor.colornote.sync.errors.AlreadyInUse;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.UnexpectedLocalAccountException;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthResult;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;
import com.sylalor.commons.reporter.Reporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.UUID;

import standin.ExternalSignIn;
import standin.SyncServer;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class ExternalSignInTest {
    private SyncServer server;
    /**
     * The URI in place before setUp, put back in tearDown so later tests do not target a stopped
     * server.
     */
    private URI defaultServer;
    private Context context;
    /**
     * Created once per test by Robolectric with onCreate already run. Tests call it directly or
     * bind the sync screen to it.
     */
    private SyncService service;

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        ServerConfig.BASE_URI = server.uri();
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        service = Robolectric.setupService(SyncService.class);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Must come before the database is closed and the server stopped, since a running job
        // still uses both.
        awaitJobsOver(service);
        TestNotes.closeDatabase();
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
    }

    /**
     * Runs the main looper until the service's jobs are over and it has left the foreground, so
     * that no job posts its last callbacks after the test.
     */
    public static void awaitJobsOver(Service service) throws InterruptedException {
        // Loops while a foreground notification has been posted and foreground has not been
        // stopped. If the service never entered the foreground, getLastForegroundNotification is
        // null and the loop ends at once.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(service).getLastForegroundNotification() != null
                && !shadowOf(service).isForegroundStopped() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** What an auth job's listener heard; the job runner calls onFinished last. */
    static class Heard implements GoogleSignUpListener, FacebookAuthListener {
        Object succeeded;
        Exception failed;
        Exception mapped;
        boolean over;

        @Override public void onStart() { }
        @Override public void onSigningUp() { }
        @Override public void onError(ExternalAuthFailed e) { mapped = e; }
        @Override public void onError(AlreadyInUse e) { mapped = e; }
        @Override public void onError(UserNotFound e) { mapped = e; }
        @Override public void onStarted() { }
        @Override public void onSucceeded(Object object) { succeeded = object; }
        @Override public void onFailed(Exception e) { failed = e; }
        @Override public void onFinished() { over = true; }

        /**
         * Returns this so a test can chain await().failed or await().mapped. The assert fails the
         * test when onFinished has not come within 20000 ms.
         */
        Heard await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!over && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("the job ended", over);
            return this;
        }
    }

    /**
     * Returns the device's active account, or null when none is stored; awaitAccount relies on
     * that null.
     */
    private Account localAccount() throws Exception {
        return new AccountManager().findActiveAccount(ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable());
    }

    @Test
    public void signingUpWithAGoogleIdentityCreatesTheAccountAndSyncs() throws Exception {
        // A local note exists before sign-up, so the sync run afterwards has an item to upload.
        TestNotes.insert(context, 0, 2, "Groceries", "bread");
        // Decodes the token response for the given address into the GoogleToken that
        // signUpWithGoogle takes.
        GoogleToken google = new TokenResponseCodec().decode(
                ExternalSignIn.googleTokenResponse("ann@gmail.example"));

        Heard signUp = new Heard();
        service.signUpWithGoogle(google, signUp);
        assertNull(signUp.await().failed);
        Account account = localAccount();
        // The stored account records Google as the authority of this device's authentication.
        assertEquals(AccountType.GOOGLE, account.deviceState.authentication.authority);

        // Runs one sync job to completion through call(), with a listener that ignores every
        // callback. Whether the sync worked is judged only by the server's contents below.
        ComponentRegistry.instance.getComponent(context).createSyncJob(
                new com.sylalor.colornote.sync.auth.SyncRequest(UUID.randomUUID(), "manual", "test", false),
                new SyncJobListener() {
                    @Override public void onError(AuthRequired error) { }
                    @Override public void onError(UnsupportedClientVersion error) { }
                    @Override public void onStarted() { }
                    @Override public void onFailed(Exception e) { }
                    @Override public void onSucceeded(Object object) { }
                    @Override public void onFinished() { }
                }).call();
        // Reads the single note's uuid and expects the server to hold an item under it for the new
        // account.
        android.database.Cursor c = ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable().queryRaw("SELECT uuid FROM notes", null);
        c.moveToFirst();
        assertNotNull(server.storedItem(account.id, c.getString(0)));
        c.close();

        // a sign-up over the account this device holds is refused
        Heard again = new Heard();
        service.signUpWithGoogle(new TokenResponseCodec().decode(
                ExternalSignIn.googleTokenResponse("bob@gmail.example")), again);
        // The second identity differs, yet the job fails because an account is already stored
        // here. It comes through onFailed, not a typed onError, so failed is checked rather than
        // mapped.
        assertTrue(again.await().failed instanceof UnexpectedLocalAccountException);
    }

    /** The Facebook identity signs up from another device. */
    private AuthResult facebookSignUpElsewhere(String identity) throws Exception {
        // Signs up over raw JSON-RPC with a typed AuthRequest. The request carries the parsed
        // bundle as credentials, a fixed client session and a newly generated key pair, and no
        // token is passed. The returned AuthResult carries the account id that later assertions
        // compare against.
        JsonRpcClient<ColornoteToken> rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(
                TransportProvider.INSTANCE.getTransport(), server.uri().resolve("/api/v1/jsonrpc")));
        return rpc.call("signup", new AuthRequest(AccountType.FACEBOOK, new FacebookBundleConverter(
                        Reporter.of(context), new AppEnvironment(context)).parseBundle(
                        ExternalSignIn.facebookBundle(identity)),
                        new ClientSession("fedcba9876543210fedcba9876543210fedcba98",
                                new ClientInfo("android", "normal", "4.1.9-11900", "test")),
                        KeyPair.generate(), null), null,
                new AuthRequestCodec().erasedView(), new AuthResultCodec().erasedView());
    }

    @Test
    public void facebookSignInFindsTheAccountOfItsIdentity() throws Exception {
        // Parses bundles the same way for both identities, so only the identity differs between
        // the two sign-ins.
        FacebookBundleConverter converter = new FacebookBundleConverter(Reporter.of(context),
                new AppEnvironment(context));
        AuthResult elsewhere = facebookSignUpElsewhere("carol.fb");

        Heard unknown = new Heard();
        service.loginWithFacebook(converter.parseBundle(ExternalSignIn.facebookBundle("dave.fb")), unknown);
        // An identity with no account is refused through the typed UserNotFound callback.
        assertTrue(unknown.await().mapped instanceof UserNotFound);

        Heard known = new Heard();
        service.loginWithFacebook(converter.parseBundle(ExternalSignIn.facebookBundle("carol.fb")), known);
        // The identity signed up elsewhere signs in here to the very account id the server
        // returned at sign-up.
        assertNull(known.await().failed);
        Account account = localAccount();
        assertEquals(elsewhere.account.id, account.id);
        assertEquals(AccountType.FACEBOOK, account.deviceState.authentication.authority);
    }

    /** The sync screen as the user opens it, with the sync service bound and the Facebook app. */
    private ActivityController<SyncActivity> openSyncScreen() {
        // Registers a package under that name with the shadow package manager. It then binds the
        // service for the screen, creates and resumes the activity, and idles the looper so the
        // queued connection work runs.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebookApp);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Logs in to Facebook's login dialog (its stand-in) as the identity. */
    private static void facebookLogin(String identity) {
        // Types the identity into the latest alert dialog, whose view must be an EditText, and
        // presses its positive button. With no dialog shown, the shadow lookup returns null and
        // the test ends with an exception.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(login).getView()).setText(identity);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls until a view with the id is in the activity's hierarchy. It returns that view, or null
     * after 20000 ms, and a null then fails at the caller's performClick or assertNotNull.
     */
    private View await(SyncActivity activity, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (activity.findViewById(id) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return activity.findViewById(id);
    }

    @Test
    public void facebookSignInOffersTheSignUpOfANewIdentityWhichCreatesItsAccount() throws Exception {
        SyncActivity activity = openSyncScreen().get();

        // The sign-in button opens the login dialog. Because this identity has no account, the
        // screen then offers the sign-up button, and clicking it creates the account.
        activity.findViewById(R.id.fb_signin).performClick();
        facebookLogin("erin.fb");
        await(activity, R.id.fb_signup).performClick();
        Account account = awaitAccount();
        assertEquals(AccountType.FACEBOOK, account.deviceState.authentication.authority);
        // The authentication id stored is exactly the identity typed into the dialog.
        assertEquals("erin.fb", account.deviceState.authentication.id);
    }

    /**
     * Re-reads the local account after each idle step, since sign-up from the screen stores it
     * asynchronously. It returns null if no account appears within 20000 ms.
     */
    private Account awaitAccount() throws Exception {
        Account account = null;
        long end = System.currentTimeMillis() + 20000;
        while (account == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            account = localAccount();
        }
        return account;
    }

    @Test
    public void theReloginIntentGoesOnWithTheFacebookSignInLeftPendingOnTheScreen() throws Exception {
        ActivityController<SyncActivity> screen = openSyncScreen();
        screen.get().findViewById(R.id.fb_signin).performClick();
        facebookLogin("dave.fb");
        // no account yet: the sign-up is offered, and the identity signs up on another device
        assertNotNull(await(screen.get(), R.id.fb_signup));
        AuthResult elsewhere = facebookSignUpElsewhere("dave.fb");

        // Delivers the relogin intent to the same activity instance through newIntent. The pending
        // Facebook sign-in then finds the account created elsewhere, rather than signing up a
        // second one.
        screen.newIntent(NoteIntents.syncReloginIntent(context, "test", 1));
        assertEquals(elsewhere.account.id, awaitAccount().id);
    }
}
