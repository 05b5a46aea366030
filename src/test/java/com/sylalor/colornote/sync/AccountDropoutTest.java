package com.sylalor.colornote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.protocol.AuthRequest;
import com.sylalor.colornote.sync.protocol.AuthRequestCodec;
import com.sylalor.colornote.sync.protocol.AuthResult;
import com.sylalor.colornote.sync.protocol.AuthResultCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class AccountDropoutTest {
    private SyncServer server;
    private URI defaultServer;
    private Context context;
    private JsonRpcClient<ColornoteToken> rpc;
    private final ClientSession device = new ClientSession("0123456789abcdef0123456789abcdef01234567",
            new ClientInfo("android", "normal", "4.1.9-11900", "test"));
    private final EmailCredential credential = new EmailCredential("ann@example.com", "secret");

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        defaultServer = ServerConfig.BASE_URI;
        ServerConfig.BASE_URI = server.uri();
        context = RuntimeEnvironment.getApplication();
        NoteProvider.closeDatabase();
        rpc = new JsonRpcClient<>(new HttpJsonRpcTransport(TransportProvider.INSTANCE.getTransport(),
                server.uri().resolve("/api/v1/jsonrpc")));
    }

    @After
    public void tearDown() {
        NoteProvider.closeDatabase();
        ServerConfig.BASE_URI = defaultServer;
        server.stop();
    }

    private AuthResult call(String method, AuthRequest request) throws JsonRpcErrorException {
        return rpc.call(method, request, null, new AuthRequestCodec().erasedView(),
                new AuthResultCodec().erasedView());
    }

    /** Signs up on the server and keeps the account on this device, as a sign-up does. */
    private Account signUp() throws Exception {
        AuthResult result = call("signup",
                new AuthRequest(AccountType.EMAIL, credential, device, KeyPair.generate(), null));
        NoteItem db = ComponentRegistry.instance.getComponent(context).getSyncConnectionFactory()
                .openWritable();
        try {
            return new AccountManager().createAccount(db,
                    ComponentRegistry.instance.getEventRegistry(), null, UUID.randomUUID(), credential,
                    result.account, result.device);
        } finally {
            db.close();
        }
    }

    private DropoutTask.DropoutResult dropout() throws Exception {
        final List<DropoutTask.DropoutResult> results = new ArrayList<>();
        DropoutTask task = DropoutTask.create(context, new DropoutTask.DropoutListener() {
            @Override public void onStart() { }
            @Override public void onResult(DropoutTask.DropoutResult result) { results.add(result); }
        });
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(0);
    }

    @Test
    public void dropoutRemovesTheAccountOnTheServer() throws Exception {
        // without a local account there is nothing to drop
        assertEquals(DropoutTask.DropoutResult.ERROR_ACCOUNT, dropout());

        signUp();
        assertEquals(DropoutTask.DropoutResult.SUCCESS, dropout());
        try {
            call("login", new AuthRequest(AccountType.EMAIL, credential, device, null, null));
            fail("a dropped account must be gone");
        } catch (JsonRpcErrorException e) {
            assertEquals(445, e.getCode());
        }
        // the device's token now only ends the account: a second dropout is refused
        assertEquals(DropoutTask.DropoutResult.ERROR_SERVER, dropout());
    }
}
