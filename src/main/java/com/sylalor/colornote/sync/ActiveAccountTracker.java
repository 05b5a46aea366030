/*
 * Caches the active account read from the sync database and tells listeners when it changes. State
 * starts UNKNOWN; the first query goes through refreshState, which runs the loader, and while the
 * state is ERROR each query runs it again. Both loadAccount and onResult route through
 * updateAccount, which sets activeAccount and state and then posts each waiting listener once to
 * the main looper. Plan, storage and authentication queries are all derived from the account
 * returned by getActiveAccount.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.util.Assertions;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ActiveAccountTracker implements ResultCallback {

    /**
     * Runs on the thread of whichever query triggers a load, and opens and closes a readable
     * connection on each call.
     */
    private final Callable<Account> accountLoader;
    private final EventRegistry eventBus;
    /**
     * Holds one-shot listeners waiting for a settled state; it is guarded by its own monitor,
     * apart from the methods synchronized on this.
     */
    private final ArrayList<AccountListener> listeners = new ArrayList<>();
    /**
     * After the first load it becomes NO_ACTIVE_ACCOUNT, SIGNED_IN or ERROR; only UNKNOWN and
     * ERROR cause a reload.
     */
    AccountState state = AccountState.UNKNOWN;
    private Account activeAccount;

    ActiveAccountTracker(Callable<Account> accountLoader, EventRegistry eventBus) {
        this.accountLoader = accountLoader;
        this.eventBus = eventBus;
    }

    /**
     * Because ERROR retries on every call, a failing database is queried again by each getter
     * until a load succeeds. On recovery a debug report is sent, and a signed-in account is also
     * dispatched as AccountChanged so other components see it.
     */
    private void refreshState() {
        if (state == AccountState.UNKNOWN) {
            loadAccount();
            ColorNote.log("ActiveAccountTracker: lazy initialized with AccountDataLoader");
        } else if (state == AccountState.ERROR) {
            loadAccount();
            if (state != AccountState.ERROR) {
                ColorNote.log("ActiveAccountTracker: account state recovered");
                ReportBuilder report = Reporter.newReport();
                report.debug("ACCOUNT STATE RECOEVERED");
                report.setParam("STATUS:" + this.state.name());
                report.send();
                if (state == AccountState.SIGNED_IN) {
                    eventBus.dispatch(SyncEventType.AccountChanged, activeAccount);
                }
            }
        }
    }

    static ActiveAccountTracker create(final SyncConnectionFactory connectionFactory, EventRegistry eventBus) {
        final AccountManager manager = new AccountManager();
        Callable<Account> loader = new Callable<Account>() {
            @Override
            public Account call() throws ProcessingException {
                SyncConnection connection = connectionFactory.openReadable();
                Account account;
                try {
                    account = manager.findActiveAccount(connection);
                } finally {
                    connection.close();
                }
                // The IllegalStateException is caught by loadAccount, which turns it into ERROR
                // state with no account.
                if (account != null && account.isPremium()) {
                    throw new IllegalStateException("Hidden account should not be loaded");
                }
                return account;
            }
        };
        return new ActiveAccountTracker(loader, eventBus);
    }

    public static ActiveAccountTracker fromContext(Context context, EventRegistry eventRegistry) {
        return create(
                ComponentRegistry.instance.get(context).getSyncConnectionFactory(),
                eventRegistry);
    }

    /**
     * Null means no active account. The hidden check runs after activeAccount is assigned; when
     * called from loadAccount, the catch there sets it back to null.
     */
    private void updateAccount(Account account) {
        activeAccount = account;
        if (account == null) {
            state = AccountState.NO_ACTIVE_ACCOUNT;
        } else if (account.accountState.hidden) {
            throw new IllegalArgumentException("Hidden account should not be thrown with AccountStateChanged event.");
        } else {
            state = AccountState.SIGNED_IN;
        }

        synchronized (listeners) {
            // With no listener waiting, no Handler is created.
            if (listeners.size() == 0) return;
            Handler handler = new Handler(Looper.getMainLooper());
            for (final AccountListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAccountChanged(account);
                    }
                });
            }
            // Listeners are one-shot: each gets at most one change and must register again for the
            // next.
            listeners.clear();
        }
    }

    /**
     * @return Account or null. null is returned if no account found in database or error occured
     */
    public Account getActiveAccount() {
        refreshState();
        if (state == AccountState.UNKNOWN) {
            Assertions.failWithMessage("ActiveAccountTracker not initialized");
        }
        return activeAccount;
    }

    /**
     * The account is loaded first if it was not yet. If the state is then settled the listener is
     * called at once on the caller's thread; otherwise it waits for the next updateAccount, which
     * posts to the main looper.
     */
    public void addListener(AccountListener accountListener) {
        refreshState();
        if (state != AccountState.UNKNOWN && state != AccountState.ERROR) {
            accountListener.onAccountChanged(activeAccount);
            return;
        }

        synchronized (listeners) {
            listeners.add(accountListener);
        }
    }

    public void removeListener(AccountListener accountListener) {
        synchronized (listeners) {
            listeners.remove(accountListener);
        }
    }

    /**
     * Gives the license expiry time, or null when there is no account or the account has no
     * license.
     */
    public Timestamp getStorage() {
        Account account = getActiveAccount();
        if (account == null) return null;
        LicensePurchased license = account.accountState.license;
        if (license == null) return null;
        return license.getExpiryTime();
    }

    /**
     * Checks run in this order, so a missing token or key gives NEED_AUTH whatever the license
     * says. Example: an account with token and key, a license token string and an unexpired
     * license gives PREMIUM; the same account with an expired license gives EXPIRED; with no
     * license token string it gives FREE. needsAuthentication calls getActiveAccount again, so in
     * ERROR state each check can trigger another load.
     */
    public PlanStatus getPlanStatus() {
        Account account = getActiveAccount();
        if (account == null) return PlanStatus.FREE;
        if (needsAuthentication()) return PlanStatus.NEED_AUTH;
        String token = account.accountState.common.licenseTokenString;
        if (token == null) return PlanStatus.FREE;
        LicensePurchased license = account.accountState.license;
        if (license == null) return PlanStatus.FREE;
        if (license.isExpired()) return PlanStatus.EXPIRED;
        return PlanStatus.PREMIUM;
    }

    public boolean isPremium() {
        return (getPlanStatus() == PlanStatus.PREMIUM);
    }

    public synchronized boolean isSignedIn() {
        refreshState();
        return state == AccountState.SIGNED_IN;
    }

    /**
     * Any Exception from the loader or from updateAccount leaves ERROR with a null account, and no
     * listener is notified in that case.
     */
    synchronized void loadAccount() {
        Account newAccount;
        try {
            newAccount = accountLoader.call();
            updateAccount(newAccount);
        } catch (Exception e) {
            state = AccountState.ERROR;
            activeAccount = null;
            return;
        }
    }

    public boolean needsAuthentication() {
        Account account = getActiveAccount();
        // With no account this is false, so being signed out does not count as needing
        // authentication.
        if (account == null) return false;
        if (account.token == null) return true;

        if (account.accountState.common.nek == null) return true;
        return false;
    }

    @Override

    public synchronized void onResult(SyncKey key, Object o) {
        // Only AccountChanged results are handled, and the value is cast to Account, so it must be
        // an Account or null.
        if (key.matchesItem(SyncEventType.AccountChanged)) {
            Account account = (Account) o;
            updateAccount(account);
        }
    }

    enum AccountState {
        UNKNOWN, NO_ACTIVE_ACCOUNT, SIGNED_IN, ERROR
    }

    public interface AccountListener {
        void onAccountChanged(Account account);
    }

    public enum PlanStatus {
        FREE, NEED_AUTH, PREMIUM, EXPIRED
    }
}
