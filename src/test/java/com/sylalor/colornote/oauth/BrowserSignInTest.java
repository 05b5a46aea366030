/*
 * Drives a Google sign-in end to end through an external browser under Robolectric. A fake browser
 * package is registered and chosen in SyncActivity's chooser dialog. The sign-in page served by a
 * local SyncServer redirects back, and RedirectOauthReceiverActivity forwards only a redirect
 * whose state the app handed out. The new identity then signs up, which also writes a backup.
 * setUp points the static ServerConfig.BASE_URI at that server and tearDown restores it, so the
 * field is shared state across tests. Several steps poll the main looper against a deadline
 * because the work finishes on other threads.
 */
package com.sylalor.colornote.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountManager;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.ExternalSignInTest;
import com.sylalor.colornote.sync.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserSignInTest {
    private SyncServer server;
    private URI defaultServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; server.uri() gives the real address.
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        // Every component built during the test reads this static, so all of them talk to the
        // local server until tearDown puts the old value back.
        ServerConfig.BASE_URI = server.uri();
    }

    @After
    public void tearDown() {
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
    }

    /** A browser on the device, as BrowserFinder looks for one. */
    private static void installBrowser(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Installing the package alone does not make it show up in queries; the resolve entry
        // below ties it to BrowserFinder.browseIntent.
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Browser";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        // The filter has VIEW with BROWSABLE and the http, https and about schemes, the shape of a
        // general-purpose browser.
        resolve.filter = new IntentFilter(Intent.ACTION_VIEW);
        resolve.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        resolve.filter.addDataScheme("http");
        resolve.filter.addDataScheme("https");
        resolve.filter.addDataScheme("about");
        // The resolve info is registered against BrowserFinder's own intent object, so only a
        // query with that intent finds this browser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(BrowserFinder.browseIntent, resolve);
    }

    private static Intent redirect(Uri data) {
        // Creates the receiver with the redirect URI as a VIEW intent and returns the activity it
        // started next, or null if it started none.
        RedirectOauthReceiverActivity receiver = Robolectric.buildActivity(
                RedirectOauthReceiverActivity.class, new Intent(Intent.ACTION_VIEW, data)).create().get();
        return shadowOf(receiver).getNextStartedActivity();
    }

    @Test
    public void theChosenBrowserSignsInOnlyItsOwnRedirectComesBackAndANewIdentitySignsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installBrowser(context, "org.mozilla.firefox");
        SyncService service = Robolectric.setupService(SyncService.class);
        // SyncActivity binds to SyncService; giving Robolectric the service's binder for that
        // component lets the bind succeed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncService.class), service.onBind(new Intent()));
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        SyncActivity activity = screen.get();
        // Idling runs the posted bind callback and initial setup before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.google_signin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserChooserDialog chooser = (BrowserChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        Spinner browsers = (Spinner) dialog.findViewById(R.id.spinner);
        // The chooser fills its spinner asynchronously, so the loop waits up to ten seconds for at
        // least two entries before the positive button is pressed.
        long end = System.currentTimeMillis() + 10000;
        while (browsers.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent browse = shadowOf(activity).getNextStartedActivity();
        // The browse intent carries the chosen browser's package, so it opens in that browser and
        // not in a chooser.
        assertEquals("org.mozilla.firefox", browse.getPackage());
        // the process is kept alive while the browser is in front
        Intent started;
        // Services are queued in start order; the loop drains them until KeepAliveService turns
        // up.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!KeepAliveService.class.getName().equals(started.getComponent().getClassName()));

        // the browser opens the sign-in page, which asks for the account; its form sends the
        // browser back to the app
        HttpURLConnection page = (HttpURLConnection) new URL(browse.getData().toString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("name=\"login_hint\""));
        // Adding login_hint plays the form submission, and the server answers it with a redirect.
        page = (HttpURLConnection) new URL(browse.getData().buildUpon()
                .appendQueryParameter("login_hint", "ann@gmail.example").build().toString()).openConnection();
        // Redirects are not followed, so the 302 response and its Location header, the app's
        // redirect URI, can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri back = Uri.parse(page.getHeaderField("Location"));
        page.disconnect();

        Intent forwarded = redirect(back);
        // A genuine redirect goes to SyncActivity with its URI unchanged, so the token and state
        // reach the sign-in screen.
        assertEquals(new ComponentName(context, SyncActivity.class), forwarded.getComponent());
        assertEquals(back, forwarded.getData());

        // a redirect with a state this app did not hand out is refused
        Uri forged = back.buildUpon().clearQuery().appendQueryParameter("state", "forged")
                .appendQueryParameter("access_token", back.getQueryParameter("access_token")).build();
        assertNull(redirect(forged));
        // Besides starting nothing, the receiver shows the invalid-request toast.
        assertEquals(context.getString(R.string.invalid_auth_request), ShadowToast.getTextOfLatestToast());

        // the sign-in screen takes the token; an identity without an account is offered the
        // sign-up, which backs up first and creates the account
        screen.newIntent(forwarded);
        View signUp = null;
        end = System.currentTimeMillis() + 20000;
        while (signUp == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            signUp = activity.findViewById(R.id.google_signup);
        }
        signUp.performClick();
        Account account = null;
        end = System.currentTimeMillis() + 20000;
        // The sync database is polled for an active account, which exists only once the sign-up
        // has stored it.
        while (account == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            account = new AccountManager().findActiveAccount(ComponentRegistry.instance.getComponent(context)
                    .getSyncConnectionFactory().openReadable());
        }
        assertEquals(AccountType.GOOGLE, account.deviceState.authentication.authority);
        // Exactly one file in the backup folder shows the sign-up made one backup before it
        // created the account.
        assertEquals(1, context.getExternalFilesDir("backup").listFiles().length);
        ExternalSignInTest.awaitJobsOver(service);
    }
}
