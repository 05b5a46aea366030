package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.UUID;

import standin.ExternalSignIn;
import standin.SyncServer;
import com.sylalor.colornote.data.TestNotes;

@RunWith(RobolectricTestRunner.class)
public class ExternalSignInTest {
    private SyncServer server;
    private URI defaultServer;
    private Context context;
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
    public void tearDown() {
        NoteProvider.closeDatabase();
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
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

    private Account localAccount() throws Exception {
        return new AccountManager().findActiveAccount(ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable());
    }

    @Test
    public void signingUpWithAGoogleIdentityCreatesTheAccountAndSyncs() throws Exception {
        TestNotes.insert(context, 0, 2, "Groceries", "bread");
        TaggedSyncRecord google = new TokenResponseCodec().decode(
                ExternalSignIn.googleTokenResponse("ann@gmail.example"));

        Heard signUp = new Heard();
        service.signUpWithGoogle(google, signUp);
        assertNull(signUp.await().failed);
        Account account = localAccount();
        assertEquals(AccountType.GOOGLE, account.deviceState.authentication.authority);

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
        android.database.Cursor c = ComponentRegistry.instance.getComponent(context)
                .getSyncConnectionFactory().openReadable().queryRaw("SELECT uuid FROM notes", null);
        c.moveToFirst();
        assertNotNull(server.storedItem(account.id, c.getString(0)));
        c.close();

        // a sign-up over the account this device holds is refused
        Heard again = new Heard();
        service.signUpWithGoogle(new TokenResponseCodec().decode(
                ExternalSignIn.googleTokenResponse("bob@gmail.example")), again);
        assertTrue(again.await().failed instanceof UnexpectedLocalAccountException);
    }

    @Test
    public void facebookSignInFindsTheAccountOfItsIdentity() throws Exception {
        FacebookBundleConverter converter = new FacebookBundleConverter(Reporter.of(context),
                new AppEnvironment(context));
        // the identity signed up from another device
        JsonRpcClient<ColornoteToken> rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(
                TransportProvider.INSTANCE.getTransport(), server.uri().resolve("/api/v1/jsonrpc")));
        AuthResult elsewhere = rpc.call("signup", new AuthRequest(AccountType.FACEBOOK,
                        converter.parseBundle(ExternalSignIn.facebookBundle("carol.fb")),
                        new ClientSession("fedcba9876543210fedcba9876543210fedcba98",
                                new ClientInfo("android", "normal", "4.1.9-11900", "test")),
                        KeyPair.generate(), null), null,
                new AuthRequestCodec().erasedView(), new AuthResultCodec().erasedView());

        Heard unknown = new Heard();
        service.loginWithFacebook(converter.parseBundle(ExternalSignIn.facebookBundle("dave.fb")), unknown);
        assertTrue(unknown.await().mapped instanceof UserNotFound);

        Heard known = new Heard();
        service.loginWithFacebook(converter.parseBundle(ExternalSignIn.facebookBundle("carol.fb")), known);
        assertNull(known.await().failed);
        Account account = localAccount();
        assertEquals(elsewhere.account.id, account.id);
        assertEquals(AccountType.FACEBOOK, account.deviceState.authentication.authority);
    }

    /** The sync screen as the user opens it, with the sync service bound. */
    private SyncActivity openSyncScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Logs in to Facebook's login dialog (its stand-in) as the identity. */
    private static void facebookLogin(String identity) {
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(login).getView()).setText(identity);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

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
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebookApp);
        SyncActivity activity = openSyncScreen();

        activity.findViewById(R.id.fb_signin).performClick();
        facebookLogin("erin.fb");
        await(activity, R.id.fb_signup).performClick();
        Account account = null;
        long end = System.currentTimeMillis() + 20000;
        while (account == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            account = localAccount();
        }
        assertEquals(AccountType.FACEBOOK, account.deviceState.authentication.authority);
        assertEquals("erin.fb", account.deviceState.authentication.id);
    }
}
