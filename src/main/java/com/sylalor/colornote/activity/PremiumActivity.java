/*
 * Shows the active account's plan, lists the product ids that the licence server offers, and turns
 * a tapped id into a Play subscription purchase. onCreate connects the BillingClient and starts
 * CatalogTask, which reads the catalogue off the main thread and fills the list in onPostExecute.
 * A tap queries that id's SKU details and launches the billing flow, whose outcome comes back
 * through onPurchasesUpdated. Each completed purchase runs its own ExchangeTask, which writes the
 * returned licence into the account database; the status line is then redrawn from the account
 * tracker. The one billing client is shared by these steps and ended in onDestroy.
 */
package com.sylalor.colornote.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.license.LicenseRpc;
import com.sylalor.colornote.license.LicenseRpcFactory;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountManager;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.billing.BillingCodeException;

/**
 * The premium screen: the plan status of the active account, the products of the licence
 * server's catalogue, and their purchase. A purchase counts only after the licence server has
 * exchanged it for a signed licence, which is then stored in the account.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final Logger log = Logger.getLogger("ColorNote.PremiumActivity");

    /**
     * Name of the file in the cache directory that openLicenseRpc passes to every licence client
     * it creates.
     */
    private static final String CATALOG_CACHE_FILE = "product_catalog.json";

    private TextView planStatusView;
    private TextView messageView;
    private ArrayAdapter<String> productAdapter;
    /**
     * Built and connected in onCreate and ended in onDestroy; purchase and the billing flow use it
     * in between.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the account tracker and component registry lookups made below and in the
        // tasks.
        ColorNoteApp.initialize(this);
        setContentView(R.layout.activity_premium);
        setTitle(R.string.premium);

        planStatusView = findViewById(R.id.plan_status);
        messageView = findViewById(R.id.message);
        ListView productList = findViewById(R.id.product_list);
        productAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's rows are the catalogue's product ids, so the tapped row's text is
                // the SKU id that purchase looks up.
                purchase(productAdapter.getItem(position));
            }
        });

        // Results of every billing flow go to onPurchasesUpdated on this activity. Pending
        // purchases are allowed, but only those already in PURCHASED state are exchanged there.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The setup result is only logged; no later step waits for it or checks it.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log.log(Level.FINE, "billing setup: {0}", billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                log.fine("billing disconnected");
            }
        });

        // The status is drawn at once from the tracker, while the catalogue loads in the
        // background and fills the list later.
        showPlanStatus();
        new CatalogTask().execute();
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }

    private Account getActiveAccount() {
        ActiveAccountTracker tracker = ColorNoteApp.getAccountTracker(this);
        // Null when the app has no tracker; otherwise whatever the tracker reports as active.
        return tracker != null ? tracker.getActiveAccount() : null;
    }

    void showPlanStatus() {
        ActiveAccountTracker tracker = ColorNoteApp.getAccountTracker(this);
        // Without a tracker the screen shows the free plan. formatExpiry is reached only in the
        // PREMIUM and EXPIRED cases, which need a tracker, so it never receives null.
        ActiveAccountTracker.PlanStatus status = tracker != null
                ? tracker.getPlanStatus()
                : ActiveAccountTracker.PlanStatus.FREE;
        switch (status) {
            case PREMIUM:
                planStatusView.setText(getString(R.string.premium_status_premium, formatExpiry(tracker)));
                break;
            case EXPIRED:
                planStatusView.setText(getString(R.string.premium_status_expired, formatExpiry(tracker)));
                break;
            case NEED_AUTH:
                planStatusView.setText(R.string.premium_status_need_auth);
                break;
            default:
                planStatusView.setText(R.string.premium_status_free);
                break;
        }
    }

    private String formatExpiry(ActiveAccountTracker tracker) {
        Timestamp expiry = tracker.getStorage();
        // A missing timestamp gives an empty string, so the premium and expired texts then show no
        // date; otherwise the date uses the default locale's default date style.
        return expiry != null ? DateFormat.getDateInstance().format(new Date(expiry.millis)) : "";
    }

    LicenseRpcFactory getLicenseRpcFactory() {
        return ComponentRegistry.instance.get(this).getLicenseRpcFactory();
    }

    /**
     * A client of the licence server for the given account (its device token authenticates the
     * licence calls), or null when this build has no licence server.
     */
    private LicenseRpc openLicenseRpc(Account account) {
        LicenseRpcFactory factory = getLicenseRpcFactory();
        if (factory == null) {
            return null;
        }
        // A null account or a missing token gives a null device token, so CatalogTask can still
        // ask for a client when no account is active.
        String deviceToken = (account != null && account.token != null) ? account.token.token : null;
        return factory.createLicenseRpc(deviceToken, new File(getCacheDir(), CATALOG_CACHE_FILE));
    }

    private void purchase(String productId) {
        // Asks for exactly one SKU, the tapped id, as a subscription; the flow is launched from
        // the listener, and its outcome arrives in onPurchasesUpdated rather than here.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed query or an id unknown to the store shows the cancelled message and
                // starts no flow; otherwise the first and only result is bought.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    messageView.setText(R.string.premium_purchase_cancelled);
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                billingClient.launchBillingFlow(PremiumActivity.this, flowParams);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any code other than OK, including the user backing out, shows the cancelled message; a
        // null list is handled the same way.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            messageView.setText(R.string.premium_purchase_cancelled);
            return;
        }
        for (Purchase purchase : purchases) {
            // Each PURCHASED entry gets its own ExchangeTask; entries in any other state are
            // skipped here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                new ExchangeTask(purchase).execute();
            }
        }
    }

    /** Loads the product catalogue (cached for a minute by LicenseRpc) and lists its products. */
    private class CatalogTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Set only when there is no licence server, so onPostExecute can tell that case from a
         * failed request, since both return null.
         */
        private boolean unavailable;

        @Override
        protected List<String> doInBackground(Void... voids) {
            try {
                LicenseRpc rpc = openLicenseRpc(getActiveAccount());
                if (rpc == null) {
                    unavailable = true;
                    return null;
                }
                return rpc.getProductCatalog().getProductIds();
            } catch (Exception | Error e) {
                log.log(Level.WARNING, "Product catalog failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> productIds) {
            if (productIds == null) {
                messageView.setText(unavailable ? R.string.premium_not_available : R.string.premium_products_failed);
                return;
            }
            // Clearing first keeps the list equal to the latest catalogue, with no rows left from
            // an earlier load.
            productAdapter.clear();
            productAdapter.addAll(productIds);
        }
    }

    /**
     * Exchanges a purchase for a signed licence and stores it in the active account. Any failure
     * leaves the account as it was.
     */
    private class ExchangeTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Local result codes: 0 for success, negatives for failures found on the device. A refusal
         * from the server returns the BillingCodeException's own code instead of these.
         */
        private static final int OK = 0;
        private static final int FAILED = -1;
        private static final int NO_ACCOUNT = -2;

        private final Purchase purchase;

        ExchangeTask(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                Account account = getActiveAccount();
                if (account == null) {
                    return NO_ACCOUNT;
                }
                LicenseRpc rpc = openLicenseRpc(account);
                if (rpc == null) {
                    return FAILED;
                }
                // The exchange comes before the database: the account is written only after the
                // server has returned a licence, so a refusal or a network failure never reaches
                // the update.
                LicenseToken<LicensePurchased> license = rpc.exchangePurchase(BillingClient.SkuType.SUBS, purchase);
                NoteItem db = ComponentRegistry.instance.get(PremiumActivity.this).getSyncConnectionFactory().openWritable();
                // The connection is closed in finally even when the update throws; that exception
                // then reaches a catch below and becomes the task's result.
                try {
                    new AccountManager().updateAccountWithLicense(db, ComponentRegistry.instance.getEventBus(),
                            account.id, license);
                } finally {
                    db.close();
                }
                return OK;
            } catch (BillingCodeException e) {
                log.log(Level.WARNING, "exchangePurchase refused", e);
                // The server's code is passed through unchanged and shown in the failure message.
                return e.code;
            } catch (Exception | Error e) {
                log.log(Level.WARNING, "exchangePurchase failed", e);
                return FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // result unboxes for these comparisons. Every value other than OK and NO_ACCOUNT,
            // server codes included, is formatted into the failure text, and success clears the
            // message.
            if (result == NO_ACCOUNT) {
                messageView.setText(R.string.msg_sign_in_required);
            } else if (result != OK) {
                messageView.setText(getString(R.string.premium_purchase_failed, result));
            } else {
                messageView.setText(null);
            }
            // Redrawn in every case, so a licence just stored shows as the new plan.
            showPlanStatus();
        }
    }
}
