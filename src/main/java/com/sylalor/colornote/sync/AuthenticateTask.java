/*
 * Checks a user's credentials against the server on a background thread; the shown code reads the
 * stored account but never writes to it. The constructor checks that the credential type matches
 * the login type. doInBackground then loads the active account, confirms that its authority equals
 * the login type, builds an AuthRequest (for email, pairing the stored address with the typed
 * password), POSTs it as JSON and inspects the reply. Caught failures are returned as the task
 * result instead of being thrown. onPostExecute, on the UI thread, turns the result into onError,
 * onFailed or onSucceeded, followed by onFinished, after onPreExecute has called onStarted.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.http.HttpHeaders;
import com.sylalor.colornote.sync.http.HttpRequest;
import com.sylalor.colornote.sync.http.HttpResponse;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.JsonBody;
import com.sylalor.colornote.sync.http.RequestBody;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorCodec;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.auth.AuthJobListener;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import app.db.convert.Converter;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticateTask extends AsyncTask<Object, Object, Object> {

    private static final Logger LOG = Logger.getLogger("ColorNote.AuthenticateTask");

    /**
     * A single listener type that combines the job callbacks with the three specific error
     * listeners, so onPostExecute can report every outcome through one object.
     */
    public interface AuthenticateListener extends AuthJobListener,
            PasswordNotMatch.Listener,
            UserNotFound.Listener,
            AccountNotMatch.Listener {
    }

    private final Reporter reporter;
    private final SyncConnectionFactory database;
    private final URI endpointUri;
    private final HttpTransport httpClient;
    private final AccountType loginType;
    private final SyncPayload credentials;
    private final AuthenticateListener callback;
    private final ClientSessionLoader deviceInfo;

    public AuthenticateTask(Reporter reporter, SyncConnectionFactory database,
            HttpTransport httpTransport,
            URI endpointUri, ClientSessionLoader deviceInfo, AccountType loginType,
            SyncPayload credentials,
            AuthenticateListener callback) {
        this.reporter = reporter;
        this.database = database;
        this.httpClient = httpTransport;
        this.endpointUri = endpointUri;
        this.deviceInfo = deviceInfo;
        this.loginType = loginType;
        // Rejects mismatched credentials at construction. EMAIL needs an EmailCredential with a
        // null email and a non-null password, because the address is later taken from the stored
        // account. FACEBOOK needs an AccessToken and GOOGLE a GoogleToken. Any other type throws
        // IllegalArgumentException.
        switch (loginType) {
            case EMAIL:
                if (!(credentials instanceof EmailCredential)) {
                    throw new IllegalArgumentException();
                }
                EmailCredential emailCredential = (EmailCredential) credentials;
                if (emailCredential.email != null) {
                    throw new IllegalArgumentException();
                }
                if (emailCredential.password == null) {
                    throw new IllegalArgumentException();
                }
                break;
            case FACEBOOK:
                if (!(credentials instanceof AccessToken)) {
                    throw new IllegalArgumentException();
                }
                break;
            case GOOGLE:
                if (!(credentials instanceof GoogleToken)) {
                    throw new IllegalArgumentException();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported: " + loginType);
        }
        this.credentials = credentials;
        this.callback = callback;
    }

    private Object authenticate()
            throws JsonRpcErrorException, ProcessingException, IOException {
        // Uses a fresh AccountManager, which opens and closes its own connection. Without an
        // active, non-hidden account there is nothing to authenticate, so the task reports once
        // and throws IllegalStateException, which doInBackground turns into the result.
        Account account = new AccountManager().loadAccount(database);
        if (account == null) {
            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: null account");
            builder.send();
            throw new IllegalStateException();
        }
        long accountId = account.id;
        AccountType authority = account.deviceState.authentication.authority;
        // The login type must equal the stored authority; a GOOGLE task run against an EMAIL
        // account, for example, stops here.
        if (!loginType.equals(authority)) {
            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: authority mismatch");
            builder.send();
            throw new IllegalStateException();
        }

        SyncPayload currentCredentials = null;

        if (loginType.equals(AccountType.EMAIL)) {
            if (((EmailCredential) credentials).email != null) {
                throw new IllegalStateException();
            }
            // The address comes from authentication.id first and falls back to the email inside
            // the saved EmailCredential. If both are missing, the task reports and throws.
            String accountEmail = account.deviceState.authentication.id;
            if (accountEmail == null) {
                if (account.deviceState.authentication.credentials == null) {
                    ReportBuilder builder = reporter.newBuilder();
                    builder.once();
                    builder.debug("AuthenticateTask: null email credentials");
                    builder.send();
                    throw new IllegalStateException();
                }
                if (((EmailCredential) account.deviceState.authentication.credentials).email == null) {
                    ReportBuilder builder = reporter.newBuilder();
                    builder.once();
                    builder.debug("AuthenticateTask: null email");
                    builder.send();
                    throw new IllegalStateException();
                }
                accountEmail = ((EmailCredential) account.deviceState.authentication.credentials)
                        .email;
            }

            // Pairs the stored address with the password given to this task. For FACEBOOK and
            // GOOGLE, the token is sent exactly as supplied.
            currentCredentials = new EmailCredential(accountEmail,
                    ((EmailCredential) credentials).password);

        } else {
            currentCredentials = credentials;
        }

        // prepare
        AuthRequest authRequest = new AuthRequest(authority, currentCredentials,
                deviceInfo.load(), null, accountId);

        // request
        Map<String, Object> rawAuthRequest =
                new AuthRequestCodec().encode(authRequest);
        // The same codec instance decodes the response further down.
        JsonCodec codec = new JsonCodec(true);
        String bodyJson = codec.encode(rawAuthRequest);
        RequestBody body = new JsonBody().create(bodyJson);
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        HttpRequest request = new HttpRequest("POST", endpointUri, headers,
                body);

        // make request

        HttpResponse response = httpClient.execute(request);
        int statusCode;
        String responseString;
        // Status and body are both read before the response is closed in finally. The status is
        // used only to label the IOExceptions below.
        try {
            statusCode = response.getStatusCode();
            responseString = response.readText("UTF-8");
        } finally {
            response.close();
        }

        Map<String, Object> rawResponse;
        try {
            // A body that fails to decode becomes an IOException whose message is the status code,
            // for example "500"; a body that decodes to null also counts as an I/O failure.
            rawResponse = (Map<String, Object>) codec.decode(responseString);
        } catch (SyncException2 e) {
            throw new IOException("" + statusCode, e);
        }
        if (rawResponse == null) {
            throw new IOException();
        }
        // Success is signalled by the absence of an "error" key. The empty-string result is not an
        // Exception, so onPostExecute passes it to onSucceeded.
        if (!rawResponse.containsKey("error")) {
            return "";
        }

        JsonRpcErrorCodec errorCodec =
                new JsonRpcErrorCodec();
        JsonRpcErrorException error;
        try {
            // The error object is decoded and thrown as a JsonRpcErrorException whatever the HTTP
            // status was. An error object that cannot be decoded becomes an IOException instead.
            error = errorCodec.decode((Map<String, Object>) rawResponse.get("error"));
        } catch (SyncException2 e) {
            throw new IOException("" + statusCode, e);
        }
        throw error;

    }

    /**
     * Collects the dependencies from the component and resolves the endpoint. Because the path
     * starts with a slash, it replaces any path in baseUri; a base path of /x/, for example,
     * yields /api/v1/login/authenticate-only.
     */
    public static AuthenticateTask createTask(
            ColorNoteComponent component,
            AccountType loginType,
            SyncPayload credentials,
            AuthenticateListener callback) {

        Reporter reporter = component.reporter();
        SyncConnectionFactory database = component.connectionFactory();
        HttpTransport httpClient = component.httpTransport();
        ClientSessionLoader deviceInfo = component.clientSessionLoader();
        URI baseUri = component.baseUri();
        URI uri = baseUri.resolve("/api/v1" + "/login/authenticate-only");
        return new AuthenticateTask(reporter, database, httpClient, uri, deviceInfo,
                loginType, credentials, callback);
    }

    /**
     * Passes a null email, as the constructor requires, so only the password comes from the caller
     * and the address comes from the stored account.
     */
    public static AuthenticateTask createForEmail(Context context,
            String password,
            AuthenticateListener callback) {
        ColorNoteComponent component = ComponentRegistry.instance.get(context);
        return createTask(component, AccountType.EMAIL, new EmailCredential(null, password),
                callback);
    }

    public static AuthenticateTask createForFacebook(Context context, AccessToken linkToken,
            AuthenticateListener callback) {
        ColorNoteComponent component = ComponentRegistry.instance.get(context);
        return createTask(component, AccountType.FACEBOOK, linkToken,
                callback);
    }

    public static AuthenticateTask createForGoogle(Context context, GoogleToken fetchToken,
            AuthenticateListener callback) {
        ColorNoteComponent component = ComponentRegistry.instance.get(context);
        return createTask(component, AccountType.GOOGLE, fetchToken,
                callback);
    }


    /**
     * IllegalStateException and each checked failure are logged, reported once and returned as the
     * result, so the task completes normally and onPostExecute decides the outcome. Other runtime
     * exceptions are not caught here.
     */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            return authenticate();
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "", e);
            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: IllegalStateException");
            builder.setThrowable(e);
            builder.send();
            return e;
        } catch (ProcessingException e) {
            LOG.log(Level.SEVERE, "", e);

            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: DatabaseException");
            builder.setThrowable(e);
            builder.send();

            return e;

        } catch (IOException e) {
            LOG.log(Level.SEVERE, "", e);
            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: IOException");
            builder.setThrowable(e);
            builder.send();
            return e;
        } catch (JsonRpcErrorException e) {
            ReportBuilder builder = reporter.newBuilder();
            builder.once();
            builder.debug("AuthenticateTask: JsonRpcError");
            builder.setThrowable(e);
            builder.send();
            LOG.log(Level.SEVERE, "", e);
            return e;
        }
    }

    /**
     * Maps JSON-RPC code 445 to UserNotFound, 440 to AccountNotMatch and 444 to PasswordNotMatch;
     * any other code and any other Exception go to onFailed, and a non-exception result to
     * onSucceeded. onFinished runs in finally even if a listener call throws. The default branch
     * throws, but the constructor already rejects the other login types.
     */
    @Override
    public void onPostExecute(Object result) {

        switch (loginType) {
            case EMAIL:
            case FACEBOOK:
            case GOOGLE:
                AuthenticateListener listener = callback;
                try {
                    if (result instanceof JsonRpcErrorException) {
                        JsonRpcErrorException e = (JsonRpcErrorException) result;
                        if (e.getCode() == 445) {
                            listener.onError(new UserNotFound((JsonRpcErrorException) result));
                        } else if (e.getCode() == 440) {
                            listener.onError(new AccountNotMatch((JsonRpcErrorException) result));
                        } else if (e.getCode() == 444) {
                            listener.onError(new PasswordNotMatch((JsonRpcErrorException) result));
                        } else {
                            listener.onFailed((Exception) result);
                        }
                    } else if (result instanceof ProcessingException) {
                        listener.onFailed((Exception) result);
                    } else if (result instanceof IOException) {
                        listener.onFailed((Exception) result);
                    } else if (result instanceof SyncException2) {
                        listener.onFailed((Exception) result);
                    } else if (result instanceof Exception) {
                        listener.onFailed((Exception) result);
                    } else {
                        listener.onSucceeded(result);
                    }
                } finally {
                    listener.onFinished();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so onStarted precedes any other listener call.
     */
    @Override
    public void onPreExecute() {
        callback.onStarted();
    }

}
