/*
 * Tests the premium screen against a licence server started fresh for each test, whose address
 * reaches the screen through the "colornote.license.server" system property. setUp signs the app
 * out, so each test starts with no account and signs in its own. A test opens the screen, polls
 * until the product list has loaded, then clicks the only product and checks the message and plan
 * status texts. NoKeyPremiumActivity swaps in a factory whose verifier rejects every token, while
 * the last test uses the screen's own factory to show that loading fails there.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.jws.api.JwsVerifier;
import com.sylalor.colornote.license.LicenseRpcFactory;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountState;
import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.AuthIdentities;
import com.sylalor.colornote.sync.ColornoteToken;
import com.sylalor.colornote.sync.KeyPair;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseState;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuId;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.SignatureException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    /**
     * The product id ends in the server's YEARLY_CODE, so the catalogue item it lists and the
     * purchase JSON built in the second test both match this one string.
     */
    private static final String PRODUCT = "com.sylalor.colornote.premium_basic.yearly." + LicenseServer.YEARLY_CODE;

    /**
     * Started in setUp and stopped in tearDown, so no test sees another's server.
     */
    private LicenseServer server;

    /**
     * The premium screen with a licence client whose verifier refuses every licence: this build
     * has no licence key, and without one the app's own factory cannot make a client at all.
     */
    public static class NoKeyPremiumActivity extends PremiumActivity {
        @Override
        LicenseRpcFactory getLicenseRpcFactory() {
            // The server address is read from the system property at the moment the screen asks
            // for its factory, which is after setUp has set it. Only the verifier is overridden,
            // so the RSA key path is never used here.
            return new LicenseRpcFactory("com.sylalor.colornote", System.getProperty("colornote.license.server"),
                    "RSA", "license/public_key.der") {
                @Override
                public synchronized JwsVerifier getSignatureVerifier() {
                    // Any token handed to this verifier fails, so no licence from the server can
                    // ever be accepted.
                    return jwt -> {
                        throw new SignatureException("no licence key here");
                    };
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and uri() reports the one actually bound.
        server = LicenseServer.start(0);
        System.setProperty("colornote.license.server", server.uri().toString());
        ColorNoteApp.initialize(RuntimeEnvironment.getApplication());
        // A null account marks the app signed out, the state the first test relies on.
        signIn(null);
    }

    @After
    public void tearDown() {
        // The property is cleared so a later test cannot reach a server that has already stopped.
        System.clearProperty("colornote.license.server");
        server.stop();
    }

    /**
     * Polls up to 200 times, sleeping 20 ms each time, which is about 4 s in all. Each pass idles
     * the main looper so callbacks posted by background work run. A condition that is already true
     * returns at once, and one still false at the end fails the assertion.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(PremiumActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * The id 7 matches the one given to the licence in the expired-licence test. The
     * "signed-licence" string is set only when a licence is passed, so a null licence gives an
     * account without one.
     */
    private static Account account(LicensePurchased license) {
        AccountStateCommon common = new AccountStateCommon(7, new KeyPair(new byte[16], new byte[32]),
                new Timestamp(0), new Timestamp(0), new Timestamp(0), 0, new AuthIdentities(),
                license != null ? "signed-licence" : null, false, null);
        return new Account(7, 0, UUID.randomUUID(), new ColornoteToken("device-token"), new Timestamp(0),
                new AccountState(common, false, license), null);
    }

    /**
     * The account is reported as the result of an AccountChanged event under a random key; passing
     * null signs out.
     */
    private static void signIn(Account account) {
        ActiveAccountTracker tracker = ColorNoteApp.getAccountTracker(RuntimeEnvironment.getApplication());
        tracker.onResult(new SyncKey(UUID.randomUUID(), SyncEventType.AccountChanged), account);
    }

    private static PremiumActivity open(Class<? extends PremiumActivity> type) {
        ActivityController<? extends PremiumActivity> controller = Robolectric.buildActivity(type);
        // The theme is set before setup() runs onCreate, so the layout inflates under it.
        controller.get().setTheme(R.style.Theme_NoTitle_Light);
        return controller.setup().get();
    }

    @Test
    public void listsTheCatalogueAndAnUnpaidPurchaseStaysFree() throws Exception {
        PremiumActivity activity = open(NoKeyPremiumActivity.class);
        ListView list = activity.findViewById(R.id.product_list);
        // The catalogue loads off the main thread, so the test waits until exactly one item is
        // listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(PRODUCT, list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.premium_status_free), text(activity, R.id.plan_status));

        // the billing stand-in answers unpaid
        list.performItemClick(list, 0, 0);
        // A single idle is enough, because the cancelled result is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.premium_purchase_cancelled), text(activity, R.id.message));
        assertEquals(activity.getString(R.string.premium_status_free), text(activity, R.id.plan_status));
    }

    @Test
    public void refusedLicenceExchangeLeavesTheAccountFree() throws Exception {
        signIn(account(null));
        PremiumActivity activity = open(NoKeyPremiumActivity.class);
        ListView list = activity.findViewById(R.id.product_list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Makes the next purchase flow return this purchase, with the test product, token "t" and
        // purchaseState 0.
        BillingClient.setPurchaseForTest(new Purchase(
                "{\"productId\":\"" + PRODUCT + "\",\"purchaseToken\":\"t\",\"purchaseState\":0}", "c2ln"));
        list.performItemClick(list, 0, 0);
        // The expected message is the failure string with the server's REFUSED value filled in.
        String refused = activity.getString(R.string.premium_purchase_failed, LicenseServer.REFUSED);
        waitFor(() -> refused.equals(text(activity, R.id.message)));
        assertEquals(activity.getString(R.string.premium_status_free), text(activity, R.id.plan_status));
        // The tracker's own plan status must also stay FREE, not just the label.
        assertEquals(ActiveAccountTracker.PlanStatus.FREE,
                ColorNoteApp.getAccountTracker(activity).getPlanStatus());
    }

    @Test
    public void expiredLicenceShowsAsExpired_andTheAppsOwnClientFailsWithoutTheKey() throws Exception {
        // The timestamp argument lies one second in the past, and the state is PAYMENT_COMPLETE,
        // so only the time makes this licence expired.
        LicensePurchased expired = new LicensePurchased(new SkuId(SkuType.SUBSCRIPTION, PRODUCT), "premium_basic",
                "yearly", 7, System.currentTimeMillis() - 1000, null, null, null, LicenseState.PAYMENT_COMPLETE);
        signIn(account(expired));

        PremiumActivity activity = open(PremiumActivity.class);
        // The status comes from the signed-in account, so it is checked without waiting. It is
        // matched as a prefix of the expired string formatted with an empty argument and trimmed,
        // so whatever text fills that argument does not matter.
        assertTrue(text(activity, R.id.plan_status).startsWith(
                activity.getString(R.string.premium_status_expired, "").trim()));
        // With the screen's own factory the product load fails, and the message shows the
        // products-failed text.
        waitFor(() -> activity.getString(R.string.premium_products_failed).equals(text(activity, R.id.message)));
    }
}
