/*
 * Runs one login, signup or relogin against the server's JSON-RPC endpoint and saves the returned
 * account locally. call attaches a file log handler to the shared logger, then authenticate reads
 * the active local account and builds an AuthRequest for the mode, closing that read connection
 * before the remote call. The response's license token is decoded when possible, and then a single
 * write transaction creates, reactivates or updates the local account. The job then records the
 * auth and returns an AuthResult. Every failure is logged at SEVERE, and an
 * UnexpectedLocalAccountException is also reported together with the compressed log file.
 */
package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.ApplicationReporter;
import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.data.SyncRecordControl;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.license.LicenseRpcFactory;
import com.sylalor.colornote.license.SignedLicenseDecoder;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.AccountManager;
import com.sylalor.colornote.sync.AccountState;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.AuthMode;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.ClientSessionLoader;
import com.sylalor.colornote.sync.ColornoteToken;
import com.sylalor.colornote.sync.DeviceState;
import com.sylalor.colornote.sync.EmailCredential;
import com.sylalor.colornote.sync.EventRegistry;
import com.sylalor.colornote.sync.KeyPair;
import com.sylalor.colornote.sync.LogFileExporter;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.SyncPayload;
import com.sylalor.colornote.sync.SyncServiceJob;
import com.sylalor.colornote.sync.errors.UnexpectedLocalAccountException;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;
import com.sylalor.colornote.util.StreamUtils;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.sylalor.commons.reporter.ReportBuilder;
import app.billing.PurchaseException;
import app.billing.SyncCauseException;
import app.db.convert.Converter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthJob extends SyncServiceJob {

    /**
     * Level given to the auth.log exporter in create.
     */
    public static final Level LOG_LEVEL = Level.INFO;

    /**
     * One logger for all jobs; each call adds its own file handler here and removes it when the
     * call ends.
     */
    private static final Logger logger = Logger.getLogger("ColorNote.AuthJobNG");

    private final EventRegistry context;
    private final LogFileExporter fileLog;
    private final SyncRecordControl database;
    private final SyncConnectionFactory dbProvider;
    private final AccountManager accountDao;
    private final ClientSessionLoader clientInfoProvider;
    private final JsonRpcClient<ColornoteToken> rpcClient;
    /**
     * May be null when create found no license factory; license decoding is then skipped.
     */
    private final SignedLicenseDecoder purchaseVerifier;

    /**
     * The request inputs, fixed for the life of the job.
     */
    private final AccountType authType;
    private final AuthMode mode;
    private final SyncPayload credentials;

    public AuthJob(final UUID jobId,
                   final EventRegistry context,
                   final LogFileExporter fileLog,
                   final SyncRecordControl database,
                     final SyncConnectionFactory dbProvider,
                     final AccountManager accountDao,
                     final ClientSessionLoader clientInfoProvider,
                     final JsonRpcClient<ColornoteToken> rpcClient,
                     final SignedLicenseDecoder purchaseVerifier,
                     final AccountType authType,
                     final AuthMode mode,
                     final SyncPayload credentials,
                     final AuthJobListener config) {
        super(jobId, config);
        this.context = context;
        this.fileLog = fileLog;
        this.database = database;
        this.dbProvider = dbProvider;
        this.accountDao = accountDao;
        this.clientInfoProvider = clientInfoProvider;
        this.rpcClient = rpcClient;
        this.purchaseVerifier = purchaseVerifier;

        this.authType = authType;
        this.mode = mode;
        this.credentials = credentials;
    }

    /**
     * Returns null and adds nothing when no handler can be opened, so a logging problem never
     * stops authentication.
     */
    private Handler createLogHandler(final LogFileExporter fileLog) {
        try {
            Handler handler = openLogHandler(fileLog);
            if (handler == null) {
                return null;
            }
            logger.addHandler(handler);
            return handler;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The same exception is rethrown after logging; because Java's precise rethrow applies, only
     * the declared checked types can escape, even though Exception is caught.
     */
    private AuthResult authenticateAndLogFailure() throws SyncCauseException, PurchaseException, UnexpectedLocalAccountException, SyncException2, ProcessingException, JsonRpcErrorException {
        try {
            return authenticate();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, mode + " failed", ex);
            throw ex;
        }
    }

    private AuthResult authenticate() throws SyncCauseException, PurchaseException, UnexpectedLocalAccountException, SyncException2, ProcessingException, JsonRpcErrorException {
        // Client session data is loaded once and reused by whichever request the mode selects.
        final ClientSession clientSession = clientInfoProvider.load();

        final Account account;
        final AuthRequest authRequest;

        // This read-only connection is closed in the finally block before the network call, so no
        // connection stays open while the request is in flight.
        SyncConnection connection = dbProvider.openReadable();
        try {
            account = accountDao.findActiveAccount(connection);

            try {
                switch (mode) {
                    // LOGIN tolerates an existing local account but sends no account id or key
                    // pair.
                    case LOGIN:
                        if (account != null) {
                            logger.log(Level.WARNING, "Login request but local account already exists - just login again");
                        }
                        authRequest = new AuthRequest(authType, credentials, clientSession, null, null);
                        break;
                    case SIGNUP:
                        // SIGNUP refuses to run over an existing local account; only signup
                        // generates a new key pair.
                        if (account != null) {
                            throw new UnexpectedLocalAccountException(account.id);
                        }
                        KeyPair authKeyPair = KeyPair.generate();
                        authRequest = new AuthRequest(authType, credentials, clientSession, authKeyPair, null);
                        break;
                    case RELOGIN:
                        // RELOGIN without a local account degrades to a plain login request with
                        // no account id.
                        if (account == null) {
                            logger.log(Level.WARNING, "Relogin request but local account not found - just login");
                            authRequest = new AuthRequest(authType, credentials, clientSession, null, null);
                            break;
                        }
                        // For email relogin with a stored credential, the request uses the stored
                        // email plus the newly supplied password, so any email in the new
                        // credentials is ignored. Both casts assume email credentials for this
                        // account type.
                        if (authType.equals(AccountType.EMAIL)) {
                            // Keep the stored e-mail address, take only the new password
                            EmailCredential previous = (EmailCredential) account.deviceState.authentication.credentials;
                            if (previous != null) {
                                EmailCredential newCredential = (EmailCredential) credentials;
                                EmailCredential password = new EmailCredential(previous.email, newCredential.password);
                                authRequest = new AuthRequest(authType, password, clientSession, null, account.id);
                                break;
                            }
                        }
                        // Other account types, or email accounts with no stored credential, send
                        // the credentials as given, together with the local account id.
                        authRequest = new AuthRequest(authType, credentials, clientSession, null, account.id);
                        break;
                    default:
                        throw new IllegalArgumentException("" + mode);
                }
            } catch (UnexpectedLocalAccountException e) {
                // Reported on a background thread before rethrowing; call reports the same
                // exception again on its own thread.
                reportFailureInBackground(fileLog, e);
                throw e;
            }

        } finally {
            connection.close();
        }

        // Remote call is performed outside the database transaction
        com.sylalor.colornote.sync.protocol.AuthResult response = requestAuth(rpcClient, authRequest);

        // The token is decoded only when both a decoder and a license string are present;
        // otherwise null is passed on to the save step.
        SignedLicenseDecoder decoder = purchaseVerifier;
        String license;
        LicenseToken<LicensePurchased> licenseToken;
        if (decoder != null && (license = response.account.licenseTokenString) != null) {
            licenseToken = decoder.decodeSignedEntry(license, LicensePurchased.class);
        } else {
            licenseToken = null;
        }

        // Writing begins only after the server has answered. The success mark is set only if
        // saving or updating returns without throwing, and endTransaction and close always run.
        NoteItem transaction = dbProvider.openWritable();
        Account savedAccount;
        try {
            transaction.beginTransaction();
            try {
                // The branch follows the account read before the remote call; both helpers re-read
                // the database inside this transaction and throw on id mismatches.
                if (account == null) {
                    savedAccount = saveNewAccount(transaction, authRequest, response, licenseToken);
                } else {
                    savedAccount = updateExistingAccount(transaction, authRequest, response, licenseToken, account);
                }
                transaction.setTransactionSuccessful();
            } finally {
                transaction.endTransaction();
            }
        } finally {
            transaction.close();
        }

        AccountState accountState = savedAccount.accountState;
        DeviceState deviceState = savedAccount.deviceState;
        // Called only after the write transaction has finished without an exception.
        database.addAuthRecord();
        return new AuthResult(accountState, deviceState);
    }

    /**
     * Wires a job from the component: the log goes to auth.log in the cache directory, and the RPC
     * client targets the server URI resolved against the absolute path, which by URI rules
     * replaces any path on the server URI.
     */
    public static AuthJob create(AuthJobParams params, ColorNoteComponent component, AuthJobListener config) {
        UUID jobId = params.jobId;
        EventRegistry eventRegistry = component.getEventRegistry();
        File cacheDir = component.getContext().getCacheDir();
        File file = new File(cacheDir, "auth.log");
        LogFileExporter fileLog = new LogFileExporter(file, 4096L, LOG_LEVEL, StreamUtils.INSTANCE);
        SyncRecordControl database = component.getSyncRecordControl();
        SyncConnectionFactory dbProvider = component.getSyncConnectionFactory();
        HttpTransport httpTransport = component.getHttpTransport();
        URI uri = component.getServerUri().resolve("/api/v1/jsonrpc");
        HttpJsonRpcTransport rpcTransport = new HttpJsonRpcTransport(httpTransport, uri);
        JsonRpcClient<ColornoteToken> rpcClient = new JsonRpcClient<>(rpcTransport);
        LicenseRpcFactory licenseFactory = component.getLicenseRpcFactory();
        // No license factory means no decoder, and the job then never decodes license tokens.
        SignedLicenseDecoder decoder = licenseFactory != null ? licenseFactory.getSignedDecoder() : null;
        return new AuthJob(jobId, eventRegistry, fileLog, database, dbProvider, new AccountManager(),
                component.getClientSessionLoader(), rpcClient, decoder, params.authType, params.mode,
                params.credentials, config);
    }

    // Stores the account returned by the server when no local account existed before the request
    private Account saveNewAccount(NoteItem connection, AuthRequest request,
            com.sylalor.colornote.sync.protocol.AuthResult response, LicenseToken<LicensePurchased> licenseToken) throws ProcessingException {
        // A linked account with the same remote id is reactivated, and one with a different id is
        // deleted. Otherwise an active account must match the remote id, or a new account is
        // created with a random UUID. Example: remote id 7 with linked id 7 is reactivated; with
        // linked id 5, account 5 is deleted and the active check follows.
        long remoteId = response.account.id;
        Account hidden = accountDao.findLinkedAccount(connection);
        if (hidden != null) {
            long hiddenId = hidden.id;
            if (remoteId == hiddenId) {
                Account reactivated = accountDao.updateAccountCredentials(connection, context, request.credentials,
                        response.account, response.device, licenseToken);
                logger.log(Level.INFO, "create: reactivate hidden account");
                return reactivated;
            }
            accountDao.deleteAccount(connection, hiddenId);
        }
        Account active = accountDao.findActiveAccount(connection);
        if (active != null) {
            long activeId = active.id;
            if (remoteId != activeId) {
                logger.log(Level.SEVERE, "create: account id not match");
                throw new IllegalStateException("Local account id not match: " + activeId + " " + response.account.id);
            }
            Account updated = accountDao.updateAccountCredentials(connection, context, request.credentials,
                    response.account, response.device, licenseToken);
            logger.log(Level.INFO, "create: updated active account");
            return updated;
        }
        UUID uuid = UUID.randomUUID();
        Account created = accountDao.createAccount(connection, context, null, uuid, request.credentials,
                response.account, response.device);
        logger.log(Level.INFO, "create: new active account");
        return created;
    }

    /**
     * Any failure while creating the handler becomes null, which callers treat as having no file
     * log.
     */
    private Handler openLogHandler(LogFileExporter fileLog) {
        try {
            return fileLog.createHandler();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The handler is removed before it is flushed and closed, so no record reaches a closed
     * handler; runtime errors during cleanup are ignored.
     */
    private void closeLogHandler(Handler handler) {
        if (handler == null) {
            return;
        }
        try {
            logger.removeHandler(handler);
            handler.flush();
            handler.close();
        } catch (RuntimeException e) {}
    }

    private static void sendFailureReport(LogFileExporter fileLog, Exception failure) throws IOException {
        // The whole log file is attached as compressed Base64, and the exception message goes into
        // the report content.
        String log = fileLog.compressToBase64();
        ReportBuilder report = ApplicationReporter.getReporter().newReport();
        report.setContent("AuthFailure: " + failure.getMessage());
        report.setParam(log);
        report.send();
    }

    /**
     * An IOException while building or sending the report is dropped, so reporting cannot mask the
     * original failure.
     */
    private static void sendFailureReportQuietly(LogFileExporter fileLog, Exception failure) {
        try {
            sendFailureReport(fileLog, failure);
        } catch (IOException e) {}
    }

    private static void reportFailureInBackground(final LogFileExporter fileLog, final Exception failure) {
        try {
            // Reporting runs on a new thread so that authenticate can rethrow at once; a runtime
            // error while starting the thread is ignored.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AuthJob.sendFailureReportQuietly(fileLog, failure);
                }
            };
            new Thread(task).start();
        } catch (RuntimeException e) {}
    }

    // Updates the local account that existed before the request
    private Account updateExistingAccount(NoteItem connection, AuthRequest request,
            com.sylalor.colornote.sync.protocol.AuthResult response, LicenseToken<LicensePurchased> licenseToken, Account initial)
            throws ProcessingException {
        // The account returned by the server must keep the id of the account read before the
        // request. If no active account exists now, a new one is created; otherwise its id must
        // match too. Example: local 12 with remote 12 updates credentials; remote 13 throws
        // IllegalStateException.
        long initialId = initial.id;
        long remoteId = response.account.id;
        if (initialId != remoteId) {
            logger.log(Level.SEVERE, "update: account id not match with initial");
            throw new IllegalStateException("returned account " + remoteId + " not match with local account id " + initialId);
        }
        Account active = accountDao.findActiveAccount(connection);
        if (active == null) {
            UUID uuid = UUID.randomUUID();
            Account created = accountDao.createAccount(connection, context, null, uuid, request.credentials,
                    response.account, response.device);
            logger.log(Level.INFO, "update: new active account");
            return created;
        }
        long activeId = active.id;
        AccountStateCommon remoteAccount = response.account;
        if (activeId != remoteAccount.id) {
            logger.log(Level.SEVERE, "update: account id not match with db");
            throw new IllegalStateException("Local account id not match: " + activeId + " " + response.account.id);
        }
        Account updated = accountDao.updateAccountCredentials(connection, context, request.credentials, remoteAccount,
                response.device, licenseToken);
        logger.log(Level.INFO, "update: updated");
        return updated;
    }

    @Override
    public final AuthResult call() throws SyncCauseException, PurchaseException, UnexpectedLocalAccountException, SyncException2, ProcessingException, JsonRpcErrorException {
        // A null handler is allowed; the finally block always detaches whatever was attached.
        Handler handler = createLogHandler(fileLog);
        try {
            return authenticateAndLogFailure();
        } catch (UnexpectedLocalAccountException e) {
            // Only UnexpectedLocalAccountException triggers a report here. Other failures are just
            // logged by authenticateAndLogFailure and rethrown.
            sendFailureReportQuietly(fileLog, e);
            throw e;
        } finally {
            closeLogHandler(handler);
        }
    }

    public com.sylalor.colornote.sync.protocol.AuthResult requestAuth(JsonRpcClient<ColornoteToken> client, AuthRequest request) throws SyncException2, JsonRpcErrorException {
        Converter<Map<String, Object>, AuthRequest> requestCodec = new AuthRequestCodec();
        Converter<Map<String, Object>, com.sylalor.colornote.sync.protocol.AuthResult> resultCodec = new AuthResultCodec();
        // SIGNUP calls "signup", and LOGIN and RELOGIN both call "login"; the codecs convert
        // between the request or result and a map.
        com.sylalor.colornote.sync.protocol.AuthResult response = client.call(mode == AuthMode.SIGNUP ? "signup"
                : "login", request, null, requestCodec.erasedView(), resultCodec.erasedView());
        // A null result is turned into SyncException2, so callers always receive a response
        // object.
        if (response == null) {
            throw new SyncException2("unexpected null result");
        }
        return response;
    }
}
