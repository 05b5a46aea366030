package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.db.convert.IdentityConverter;

import com.sylalor.colornote.sync.auth.callback.EmailLoginListener;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    private SyncServer server;
    private JsonRpcClient<ColornoteToken> client;

    @Before
    public void startServer() throws Exception {
        server = SyncServer.start(0);
        client = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Map<String, Object> authRequest(String email, String password) {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        Map<String, Object> device = new HashMap<>();
        device.put("id", "0123456789abcdef0123456789abcdef01234567");
        device.put("info", new HashMap<String, Object>());
        Map<String, Object> params = new HashMap<>();
        params.put("authority", AccountType.EMAIL.authority);
        params.put("credentials", credentials);
        params.put("device", device);
        return params;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Map<String, Object> params) throws JsonRpcErrorException {
        return (Map<String, Object>) client.call(method, params, null,
                new IdentityConverter<Object>(), new IdentityConverter<Object>());
    }

    @Test
    public void signsUpAndInByEmailAndRefusesAWrongPassword() throws Exception {
        Map<String, Object> signup = authRequest("Ann@example.com", "secret");
        Map<String, Object> nek = new HashMap<>();
        nek.put("key128", "AAAAAAAAAAAAAAAAAAAAAA==");
        nek.put("key256", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        signup.put("nek", nek);
        Map<String, Object> created = call("signup", signup);
        Object accountId = ((Map<String, Object>) created.get("account")).get("id");

        Map<String, Object> login = call("login", authRequest("ann@example.com", "secret"));
        assertEquals(accountId, ((Map<String, Object>) login.get("account")).get("id"));
        Map<String, Object> device = (Map<String, Object>) login.get("device");
        assertNotNull(((Map<String, Object>) device.get("token")).get("access_token"));

        final Exception[] mapped = new Exception[1];
        EmailLoginListener listener = new EmailLoginListener() {
            @Override public void onError(PasswordNotMatch e) { mapped[0] = e; }
            @Override public void onError(UserNotFound e) { mapped[0] = e; }
            @Override public void onStarted() { }
            @Override public void onFailed(Exception e) { }
            @Override public void onSucceeded(Object object) { }
            @Override public void onFinished() { }
        };
        try {
            call("login", authRequest("ann@example.com", "wrong"));
            fail("a wrong password must be refused");
        } catch (JsonRpcErrorException e) {
            assertEquals(444, e.getCode());
            assertTrue(SyncServiceJob.dispatchError(listener, e));
            assertTrue(mapped[0] instanceof PasswordNotMatch);
            assertEquals(AccountType.EMAIL, ((PasswordNotMatch) mapped[0]).getAuthSuggest());
        }
        try {
            call("login", authRequest("bob@example.com", "secret"));
            fail("an unknown address must be refused");
        } catch (JsonRpcErrorException e) {
            assertTrue(SyncServiceJob.dispatchError(listener, e));
            assertTrue(mapped[0] instanceof UserNotFound);
        }
    }
}
