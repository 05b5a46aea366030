/*
 * Runs one sync job for the active account: it loads the account, tries to renew an expired
 * license, then runs a SyncSessionRunner over a writable connection until the session returns or
 * fails. Control goes call → loadAccount → callWithHooks → executeSync, and the hooks store a sync
 * record for each outcome while finishCall stops the tracker every time. Server error code 550
 * starts a silent re-login that replaces the stored account and throws AccountRedirection, which
 * call catches to reload the account and run once more. Code 447 resets repository data and loops
 * to a fresh session. Progress from the session goes both to the event bus and to the progress
 * notifier.
 */
package com.sylalor.colornote.sync.auth;

import android.content.Context;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.SyncRecordControl;
import com.sylalor.colornote.receiver.AutoSyncReceiver;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountManager;
import com.sylalor.colornote.sync.Authentication;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.ClientSessionLoader;
import com.sylalor.colornote.sync.ColornoteToken;
import com.sylalor.colornote.sync.DeviceWipeoutHandler;
import com.sylalor.colornote.sync.EventRegistry;
import com.sylalor.colornote.sync.ProgressNotifier;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncException;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.colornote.sync.SyncPayload;
import com.sylalor.colornote.sync.SyncRuntimeException;
import com.sylalor.colornote.sync.SyncServiceJob;
import com.sylalor.colornote.sync.SyncSessionRunner;
import com.sylalor.colornote.sync.SyncSessionResult;
import com.sylalor.colornote.sync.SyncTracker;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.TimestampMapper;
import com.sylalor.colornote.sync.errors.AccountRedirection;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.http.HttpHeaders;
import com.sylalor.colornote.sync.http.HttpRequest;
import com.sylalor.colornote.sync.http.HttpResponse;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.JsonBody;
import com.sylalor.colornote.sync.http.RequestBody;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.sync.json.JsonObject;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthResult;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;
import com.sylalor.colornote.license.LicenseRpc;
import com.sylalor.colornote.license.LicenseRpcFactory;
import com.sylalor.colornote.license.SignedLicenseDecoder;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;
import app.billing.BillingCodeException;
import app.billing.BillingException;
import app.billing.PurchaseException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncJob extends SyncServiceJob {
    private static final Logger LOG = Logger.getLogger("ColorNote.SyncJobNG");

    private final Context context;
    private final Reporter reporter;
    private final EventRegistry eventBus;
    private final SyncConnectionFactory database;
    private final AccountManager accountStore;
    private final Callable<ClientSession> dataProvider;
    private final Runnable onSyncStart;
    private final SyncTracker syncSettings;
    private final ProgressNotifier progressTracker;
    private final SyncRecordControl dataStore;
    private final String syncType;
    private final ErrorMessages analytics;
    private final DeviceWipeoutHandler wipeHandler;
    private final Runnable onFinished;
    private final LicenseRpcFactory billing;
    private final SignedLicenseDecoder deviceStore;
    private final File cacheDir;
    private final JsonRpcClient<ColornoteToken> rpcClient;
    /**
     * Registration handle for the disconnect listener, guarded by this object's monitor and
     * cleared in unlistenDisconnected.
     */
    private SyncKey disconnectListener;
    /**
     * Read under the same monitor as disconnectListener; loadAccount uses it only to choose which
     * failure message to throw.
     */
    private boolean disconnected = false;
    /**
     * Forwards each session progress tick twice, as a SyncProgress event tagged with this job's id
     * on the event bus and to the progress notifier; onProgress(3, 10) yields SyncProgress(jobId,
     * 3, 10).
     */
    private final SyncSessionRunner.ProgressCallback progressListener = new SyncSessionRunner.ProgressCallback() {

        @Override
        public void onProgress(int current, int total) {
            SyncProgress event = new SyncProgress(jobId, current, total);
            eventBus.dispatch(SyncEventType.SyncJobProgress, event);

            progressTracker.notifyProgress(current, total);
        }
    };

    /**
     * Only stores collaborators, with no I/O until call. The listener goes to the base job, and
     * syncReason becomes syncType, which the hooks compare with "daily".
     */
    public SyncJob(UUID id,

            Context context, Reporter reporter, EventRegistry eventBus,
            SyncConnectionFactory db,
            AccountManager accounts,
            LicenseRpcFactory billing, SignedLicenseDecoder deviceStore, File cacheDir,
            SyncJobListener listener,
            String syncReason,

            Callable<ClientSession> dataLoader, Runnable onSyncStart, SyncTracker syncSettings,
            ProgressNotifier progress, SyncRecordControl dataStore, ErrorMessages analytics,
            DeviceWipeoutHandler wipeoutHandler, JsonRpcClient<ColornoteToken> rpcClient,
            Runnable onFinished) {
        super(id, listener);

        this.context = context;
        this.reporter = reporter;
        this.eventBus = eventBus;
        this.database = db;
        this.billing = billing;
        this.cacheDir = cacheDir;
        this.syncType = syncReason;
        this.accountStore = accounts;
        this.deviceStore = deviceStore;

        this.dataProvider = dataLoader;
        this.onSyncStart = onSyncStart;

        this.syncSettings = syncSettings;

        this.progressTracker = progress;
        this.dataStore = dataStore;
        this.analytics = analytics;
        this.wipeHandler = wipeoutHandler;
        this.rpcClient = rpcClient;
        this.onFinished = onFinished;

    }

    /**
     * Returns the active account, read over a read-only connection that is closed on every path.
     * When no account is active it throws IllegalStateException, and the message tells apart three
     * cases: a disconnect after scheduling, a linked but hidden account, and no account at all.
     */
    private Account loadAccount() throws ProcessingException {
        final SyncConnection readonly = database.openReadable();
        try {
            final Account account = accountStore.findActiveAccount(readonly);
            if (account != null) {
                return account;
            }

            if (isDisconnected()) {
                throw new IllegalStateException("account is disconnected after job scheduled");
            } else {
                final Account hidden = accountStore.findLinkedAccount(readonly);
                if (hidden != null) {
                    throw new IllegalStateException("account is hidden");
                } else {
                    throw new IllegalStateException("account is null");
                }
            }
        } finally {
            readonly.close();
        }
    }

    /**
     * Wraps executeSync with the outcome hooks: onCallResult on success, onCallException on
     * failure before the same exception is rethrown, and finishCall in every case. A
     * RuntimeException from a hook is only reported, so a broken hook cannot replace the sync
     * result or the caught exception.
     */
    private SyncJobResult callWithHooks(Account account) throws Exception {
        SyncJobResult result = null;
        try {
            result = executeSync(account);
            try {
                onCallResult(result);
            } catch (RuntimeException e2) {
                reportError("onCallResult()", e2);
            }
            return result;
        } catch (Exception e) {
            try {
                onCallException(e);
            } catch (RuntimeException e2) {
                reportError("onCallException()", e2);
            }
            throw e;
        } finally {
            try {
                finishCall();
            } catch (RuntimeException e2) {
                reportError("onCallEnd()", e2);
            }
        }
    }

    /**
     * Starts the tracker, makes a best-effort license check, then loops. Each pass opens a
     * writable connection and runs one SyncSessionRunner. A pass ends the method by returning or
     * throwing, except after error code 447, which resets repository data and starts another pass.
     */
    private SyncJobResult executeSync(Account account) throws Exception {
        syncSettings.start();
        syncSettings.record("SyncJob.start");
        // License problems are logged and reported, but they do not stop the sync.
        try {
            checkLicense(account);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "checkLicense", e);
            ReportBuilder report = reporter.newBuilder();
            report.setContent("checkLicense");
            report.setThrowable(e);
            report.send();
        }
        // Revision the sync starts from. With baseRevision 120 and a server head of 135, the
        // result spans 120 to 135. The value is not reloaded on a 447 retry.
        long timeBegin = account.baseRevision;
        while (true) {
            // A new connection for each pass; the outer finally closes it before any retry or
            // exit.
            NoteItem writable = database.openWritable();
            try {
                SyncSessionRunner session = new SyncSessionRunner(jobId,
                        reporter, eventBus, writable,
                        account.id, dataProvider, onSyncStart,
                        rpcClient, deviceStore, progressListener,
                        syncType, syncSettings);

                SyncSessionResult result;
                try {
                    result = session.call();

                    // headRevision and notesCount come from the last sync round that the session
                    // reports.
                    long timeEnd = result.lastSyncResult.headRevision;
                    int count = result.lastSyncResult.account.notesCount;
                    return new SyncJobResult(result.stats, count, timeBegin, timeEnd);
                } catch (JsonRpcErrorException e) {

                    if (e.getCode() == 550) {
                        // Try a silent re-login and move to the account returned by the server
                        JsonObject data = (JsonObject) e.getData();
                        // The error data must be a JsonObject, since any other type fails the cast
                        // above with ClassCastException. Null data rethrows the caught error.
                        if (data == null) {
                            throw e;
                        }

                        // Silent login needs the stored credentials of this account's
                        // authentication. Without them the failure is reported as critical and the
                        // caught error is rethrown.
                        Authentication auth = account.deviceState.authentication;
                        SyncPayload credentials = auth.credentials;
                        if (credentials != null) {
                            String token = data.getString("token");

                            // Sent straight to ServerConfig.BASE_URI over the shared HTTP
                            // transport, not through the job's JSON-RPC client.
                            URI uri = ServerConfig.BASE_URI.resolve("/api/v1/login/silent");

                            HttpHeaders headers = new HttpHeaders();
                            headers.add("Content-Type", "application/json");

                            // The client session is loaded here and sent inside the AuthRequest.
                            ClientSession clientState = dataProvider.call();

                            AuthRequest request = new AuthRequest(
                                    auth.authority,
                                    credentials,
                                    clientState,
                                    null,
                                    null);
                            // The body is the AuthRequest fields plus the server-supplied token
                            // and the authentication id, encoded as one JSON object.
                            AuthRequestCodec encoder = new AuthRequestCodec();
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            encoder.fill(request, params);
                            params.put("token", token);
                            params.put("authid", auth.id);

                            String requestText = new JsonCodec(true).encode(params);
                            RequestBody body = new JsonBody().create(requestText);

                            HttpRequest req = new HttpRequest("POST", uri, headers, body);

                            HttpTransport transport = TransportProvider.INSTANCE.getTransport();
                            HttpResponse response = transport.execute(req);
                            // The response is closed on every path, including the
                            // AccountRedirection thrown on success.
                            try {
                                // Any status other than 200 leaves the stored account as it is and
                                // rethrows the caught 550 error.
                                if (response.getStatusCode() == 200) {
                                    String text = response.readText("UTF-8");

                                    JsonObject object = JsonObject.parse(text);
                                    AuthResult authResult = new AuthResultCodec().decode(object);
                                    // Deleting the old account and creating its replacement under
                                    // a fresh random id happen in one transaction, so both changes
                                    // are stored or neither is.
                                    writable.beginTransaction();
                                    try {
                                        accountStore.deleteAccount(writable, account.id);

                                        UUID newAccountId = UUID.randomUUID();
                                        accountStore.createAccount(writable, eventBus, deviceStore,
                                                newAccountId,
                                                credentials, authResult.account, authResult.device);
                                        writable.setTransactionSuccessful();
                                    } finally {
                                        writable.endTransaction();
                                    }

                                    // Thrown after the commit so that call reloads the active
                                    // account, which is now the new one, and runs the whole job
                                    // again.
                                    throw new AccountRedirection(e);
                                }
                                throw e;
                            } finally {
                                response.close();
                            }
                        } else {
                            ReportBuilder report = reporter.newBuilder();
                            report.critical("T1031 credentials (required for silent login) is null");
                            report.setParam(account.id);
                            report.send();
                            throw e;
                        }
                    } else if (e.getCode() == 447) {
                        // Repository was rebuilt on the server; store its build time and retry
                        syncSettings.record("RepositoryRebuild");

                        // Throws SyncRuntimeException when the error data has no decodable
                        // repository_built value, which ends the job instead of retrying.
                        Timestamp repositoryBuilt = parseRepositoryBuilt(e);

                        // Stores the new build time and calls deleteAccountData with 0, both in
                        // one transaction. The loop then runs a new session on a new connection.
                        writable.beginTransaction();
                        try {
                            accountStore.updateRepository(writable, account.id, repositoryBuilt, 0L);
                            accountStore.deleteAccountData(writable, 0L);
                            writable.setTransactionSuccessful();
                        } finally {
                            writable.endTransaction();
                        }
                    } else {
                        // Any other RPC error code is logged to the tracker and rethrown without a
                        // retry.
                        syncSettings.logException("JsonRpcError", e);
                        throw e;
                    }
                } catch (SyncException e) {

                    // A SyncException is handled as a device wipeout. The token is read first,
                    // then the wipe runs on the main thread while this job waits. Completion is
                    // sent with that token, and the exception is rethrown.
                    syncSettings.record("DeviceWipeout");
                    ColornoteToken token = account.token;
                    wipeHandler.runOnMainAndWait();
                    wipeHandler.sendWipeoutComplete(token);
                    throw e;
                }
            } finally {
                writable.close();
            }
        }
    }

    /**
     * Tries to renew an expired license. It returns early, in this order, when there is no license
     * token, no verified license, the license is still active, billing is disabled, or the device
     * has no token. Exceptions other than BillingCodeException propagate to executeSync, which
     * logs and reports them.
     */
    private void checkLicense(Account account) throws BillingException, PurchaseException,
            ProcessingException, IOException {
        LOG.log(Level.FINE, "checkLicense: licenseToken={0}",
                account.accountState.common.licenseTokenString);
        LOG.log(Level.FINE, "checkLicense: verifiedLicense={0}", account.accountState.license);

        if (account.accountState.common.licenseTokenString == null) {
            LOG.log(Level.FINE, "checkLicense: No licenseToken");
            return;
        }
        LicensePurchased license = account.accountState.license;

        if (license == null) {
            LOG.log(Level.FINE, "checkLicense: No license");
            return;
        }

        if (!license.isExpired()) {
            LOG.log(Level.FINE, "checkLicense: License active.");
            return;
        }

        if (billing == null) {
            LOG.log(Level.FINE, "checkLicense: Billing is not enabled.");
            return;
        }

        if (account.deviceState.token == null) {
            LOG.log(Level.FINE, "checkLicense: No device token.");
            return;
        }
        LOG.log(Level.FINE, "checkLicense: updateLicense");
        // Built for each call from the device token and cacheDir.
        LicenseRpc rpc = billing.createLicenseRpc(account.deviceState.token.token,
                cacheDir);
        AccountManager manager = new AccountManager();
        LicenseToken<LicensePurchased> token;
        try {
            token = rpc.updateLicense(account.accountState.common.licenseTokenString);
        } catch (BillingCodeException e1) {

            // On billing code 40305 the account is refreshed over a writable connection that is
            // closed afterwards. Every other code is only logged. In both cases the method
            // returns.
            if (e1.code == 40305) {
                NoteItem data = database.openWritable();
                try {

                    manager.refreshAccount(data, eventBus, account.id);
                } finally {
                    data.close();
                }
                return;
            } else {
                LOG.log(Level.SEVERE, "checkLicense: updateLicense failed", e1);
                return;
            }
        }

        // On success the renewed license token is written to the account through a writable
        // connection that is closed even if the update throws.
        NoteItem data = database.openWritable();
        try {

            manager.updateAccountWithLicense(data, eventBus, account.id, token);
        } finally {
            data.close();
        }
    }

    /**
     * Builds a job from a request and the app component. The JSON-RPC client targets
     * /api/v1/jsonrpc under the component's base URI. onFinished is set only when the request asks
     * for notification at the end, and the signed-license decoder is null whenever billing is
     * unavailable.
     */
    public static SyncJob create(SyncRequest request, ColorNoteComponent cn, SyncJobListener cb) {
        Context context = cn.context();
        EventRegistry eventBus = cn.eventRegistry();
        Reporter reporter = Reporter.of(context);

        SyncConnectionFactory db = cn.syncConnectionFactory();
        AccountManager accounts = new AccountManager();
        ClientSessionLoader dataLoader = cn.clientSessionLoader();
        Runnable onSyncStart = cn.onSyncStart();
        SyncTracker syncSettings = cn.syncTracker(request.syncType);
        ProgressNotifier progress = cn.progressNotifier();
        SyncRecordControl dataStore = cn.syncRecordControl();
        ErrorMessages analytics = cn.errorMessages();
        DeviceWipeoutHandler wipeoutHandler = cn.wipeoutHandler();
        HttpTransport transport = cn.httpTransport();
        URI uri = cn.baseUri().resolve("/api/v1/jsonrpc");
        HttpJsonRpcTransport rpcTransport = new HttpJsonRpcTransport(transport, uri);
        JsonRpcClient<ColornoteToken> rpcClient = new JsonRpcClient<ColornoteToken>(rpcTransport);
        Runnable onFinished = request.notifyOnEnd ? cn.onFinished() : null;

        LicenseRpcFactory billing = cn.licenseRpcFactory();
        SignedLicenseDecoder deviceStore = billing != null ? billing.getSignedDecoder() : null;
        File cacheDir = cn.cacheDir();

        return new SyncJob(request.jobId,
                context, reporter, eventBus, db, accounts, billing, deviceStore, cacheDir, cb,
                request.syncType,
                dataLoader, onSyncStart, syncSettings, progress, dataStore, analytics,
                wipeoutHandler, rpcClient,
                onFinished);
    }

    /**
     * Extracts the repository build time from a 447 error. Casting null to a map succeeds, so the
     * explicit null check is what catches missing data. A non-map type, a missing repository_built
     * key or a decode failure each become SyncRuntimeException.
     */
    private Timestamp parseRepositoryBuilt(JsonRpcErrorException e) {
        Object data = e.getData();
        Map<String, Object> dataMap;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> casted = (Map<String, Object>) data;
            dataMap = casted;
        } catch (ClassCastException ex) {
            throw new SyncRuntimeException(ex);
        }

        if (dataMap == null) {
            throw new SyncRuntimeException("data is null");
        }

        data = dataMap.get("repository_built");
        if (data == null) {
            throw new SyncRuntimeException("repository_built is null");
        }

        try {
            return TimestampMapper.INSTANCE.erasedView().decode(data);
        } catch (Exception x) {
            throw new SyncRuntimeException(x);
        }
    }

    /**
     * Reads the flag under this object's monitor, the same lock that unlistenDisconnected takes.
     */
    private boolean isDisconnected() {
        synchronized (this) {
            return disconnected;
        }
    }

    /**
     * Runs once per callWithHooks, whatever the outcome, so a redirected job stops the tracker and
     * runs onFinished once for each attempt.
     */
    private void finishCall() {
        syncSettings.stop();
        if (onFinished != null) {
            onFinished.run();
        }
    }

    /**
     * Stores a sync record with a readable description of the failure. Daily syncs also schedule
     * the next automatic run, so a failed daily sync still queues the next one.
     */
    private void onCallException(Exception e) {
        syncSettings.record("SyncJob.onCallException");

        String msg = analytics.describe(e);
        dataStore.addSyncRecord(e, msg);

        if ("daily".equals(syncType)) {
            AutoSyncReceiver.scheduleNext(context);
        }

        LOG.log(Level.FINE, "SyncJob.onCallException exiting");
    }

    /**
     * Stores the result as a sync record. Daily syncs save the current time in milliseconds as the
     * last daily sync, and only a notifiable result triggers a data-changed notification.
     */
    private void onCallResult(Object obj) {
        syncSettings.record("SyncJob.onCallResult");
        SyncJobResult result = (SyncJobResult) obj;
        dataStore.addSyncRecord(result);

        if ("daily".equals(syncType)) {

            AuthStorage.setLastDailySync(context, System.currentTimeMillis());
        }
        if (result != null && result.isNotifiable()) {
            progressTracker.notifyDataChanged();
        }
        LOG.log(Level.FINE, "SyncJob.onCallResult exiting");
    }

    /**
     * Reports a hook failure tagged with the class name and hook label, for a SyncJob
     * "com.sylalor.colornote.sync.auth.SyncJob:onCallResult()". If reporting itself throws, the
     * stack trace is printed and the exception is swallowed.
     */
    private void reportError(String where, Throwable th) {
        try {
            ReportBuilder report = reporter.newBuilder();
            report.error(getClass().getName() + ":" + where);
            report.setThrowable(th);
            report.send();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the disconnect listener under this object's monitor. A call with nothing
     * registered, including a second call, only logs a warning.
     */
    private void unlistenDisconnected() {
        synchronized (this) {
            if (disconnectListener == null) {
                ColorNote.logWarn("AuthRequiredJob: onDisconnected is not registered; skipping");
                return;
            }

            ColorNote.logInfo("AuthRequiredJob: unlistening Disconnected");
            eventBus.unregister(disconnectListener);
            disconnectListener = null;
        }
    }

    /**
     * AuthRequired goes to the listener's onError and is marked handled by returning true, even
     * when the listener is null. Every other exception goes to the base class.
     */
    @Override
    public boolean onJobException(Exception exception) {
        syncSettings.record("SyncJob.exception");
        if (exception instanceof AuthRequired) {
            AuthRequired e = (AuthRequired) exception;
            AuthRequired.Listener listener = (SyncJobListener) getListener();
            if (listener != null) {
                listener.onError(e);
            }
            return true;
        }
        return super.onJobException(exception);
    }

    /**
     * A missing auth token fails fast with AuthRequired before any hook runs. An
     * AccountRedirection from the first attempt causes one reload and a second attempt, and a
     * redirection from that attempt propagates. The disconnect listener is removed whatever the
     * outcome.
     */
    @Override
    public final SyncJobResult call() throws Exception {
        Account account = loadAccount();
        if (account.token == null) {
            throw new AuthRequired("AuthToken is required");
        }

        try {
            return callWithHooks(account);
        } catch (AccountRedirection e) {
            Account account2 = loadAccount();
            return callWithHooks(account2);
        } finally {
            unlistenDisconnected();
        }
    }
}
