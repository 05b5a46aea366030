// Stand-in for the notes sync server (api.notes-server.example): e-mail, Google and Facebook
// accounts, device tokens, JSON-RPC login/signup/sync, browser sign-in, credential check, silent
// login, dropout and device wipe-out, kept in memory on the loopback interface. The note packets it
// stores stay encrypted: it never reads them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The sync server as the client's protocol needs it (README: "Sync protocol details chosen here").
 * Start with {@link #start(int)} (0 = any free port) and point the client at {@link #uri()}.
 */
public class SyncServer {
    static final String TOKEN_HEADER = "X-COLORNOTE-TOKEN-V1";
    /** Where the browser sign-in sends the browser back to (RedirectOauthReceiverActivity). */
    static final String OAUTH_REDIRECT = "com.googleusercontent.apps.YOUR-CLIENT-ID:/oauth2redirect";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private long nextAccountId = 1001;
    /** Accounts by id; dropped accounts stay as tombstones so their devices get the wipe-out order. */
    private final Map<Long, Account> accounts = new HashMap<>();
    /** Identity ("email:a@b.c", "google:123") to account id. */
    private final Map<String, Long> identities = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    static class Account {
        long id;
        String authority;
        String identityId;
        String passwordHash;
        Object nek;
        String created;
        String modified;
        String repositoryBuilt;
        long head;
        boolean dropped;
        /** The stored items by uuid, each a flat map with its revision. */
        final Map<String, Map<String, Object>> items = new HashMap<>();
    }

    static class Device {
        String token;
        long accountId;
        String deviceId;
        String created;
        String lastSynced;
        String authority;
        String identityId;
        boolean wipeout;
        boolean redirect;
    }

    static class RpcError extends Exception {
        final int code;
        final Object data;

        RpcError(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        RpcError(int code, String message) {
            this(code, message, null);
        }
    }

    private SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/jsonrpc", this::jsonRpc);
        http.createContext("/api/v1/login/authenticate-only", this::authenticateOnly);
        http.createContext("/api/v1/login/silent", this::silentLogin);
        http.createContext("/api/v1/dropout", this::dropout);
        http.createContext("/api/v1/login/browser", this::browserLogin);
    }

    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer(port);
        server.http.start();
        return server;
    }

    public URI uri() {
        return URI.create("http://127.0.0.1:" + http.getAddress().getPort());
    }

    public void stop() {
        http.stop(0);
    }

    /** Orders every device of the account to wipe its data on its next sync. */
    public synchronized void orderWipeout(long accountId) {
        for (Device device : devices.values()) {
            if (device.accountId == accountId) {
                device.wipeout = true;
            }
        }
    }

    /**
     * Moves every device of the account to a new token: its next sync is answered 550 with the old
     * token, which the silent login exchanges for a new device.
     */
    public synchronized void orderRedirection(long accountId) {
        for (Device device : devices.values()) {
            if (device.accountId == accountId) {
                device.redirect = true;
            }
        }
    }

    /** Signs every device of the account out: their tokens are refused from now on (446). */
    public synchronized void revokeDevices(long accountId) {
        devices.values().removeIf(device -> device.accountId == accountId);
    }

    /** Rebuilds the account's repository: the next sync of each device is answered 447. */
    public synchronized void rebuildRepository(long accountId) {
        Account account = accounts.get(accountId);
        account.repositoryBuilt = now();
    }

    /** The stored item of a note as the server keeps it, or null. */
    public synchronized Map<String, Object> storedItem(long accountId, String uuid) {
        Account account = accounts.get(accountId);
        return account == null ? null : account.items.get(uuid);
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("sync stand-in listening on " + server.uri());
    }

    // ---- HTTP endpoints

    private void jsonRpc(HttpExchange exchange) throws IOException {
        Object id = null;
        Map<String, Object> response = new LinkedHashMap<>();
        try {
            Map<String, Object> request = asMap(Json.parse(readBody(exchange)));
            id = request.get("id");
            String method = (String) request.get("method");
            Map<String, Object> params = asMap(request.get("params"));
            String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            Object result;
            synchronized (this) {
                switch (String.valueOf(method)) {
                    case "login":
                        result = login(params);
                        break;
                    case "signup":
                        result = signup(params);
                        break;
                    case "sync":
                        result = sync(token, params);
                        break;
                    case "deviceWipeoutComplete":
                        result = wipeoutComplete(token);
                        break;
                    default:
                        throw new RpcError(-32601, "Method not found");
                }
            }
            response.put("id", id);
            response.put("result", result);
        } catch (RpcError e) {
            response.put("id", id == null ? 0 : id);
            response.put("error", error(e));
        } catch (RuntimeException e) {
            response.put("id", id == null ? 0 : id);
            response.put("error", error(new RpcError(442, "bad fields: " + e)));
        }
        send(exchange, 200, Json.write(response));
    }

    private void authenticateOnly(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        try {
            Map<String, Object> request = asMap(Json.parse(readBody(exchange)));
            synchronized (this) {
                Account account = authenticate(request);
                Object expected = request.get("account");
                if (expected != null && ((Number) expected).longValue() != account.id) {
                    throw new RpcError(440, "account does not match");
                }
                response.put("account_id", account.id);
            }
        } catch (RpcError e) {
            response.put("error", error(e));
        } catch (RuntimeException e) {
            response.put("error", error(new RpcError(442, "bad fields: " + e)));
        }
        send(exchange, 200, Json.write(response));
    }

    /** A login after a 550: the token from the error data and the stored credentials. */
    private void silentLogin(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = asMap(Json.parse(readBody(exchange)));
            synchronized (this) {
                Device old = devices.get((String) request.get("token"));
                Account account = authenticate(request);
                if (old == null || old.accountId != account.id) {
                    send(exchange, 403, "{}");
                    return;
                }
                devices.remove(old.token);
                send(exchange, 200, Json.write(authResult(account, newDevice(account, request))));
            }
        } catch (RpcError | RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    /**
     * The sign-in page the app opens in a browser: the hinted Google identity signs in at once,
     * and the browser is sent back to the app's redirect with the state and a Google access token.
     * Without a hint the page asks which account signs in, and its form comes back here with one.
     */
    private void browserLogin(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String state = query.get("state");
        String identity = query.get("login_hint");
        if (state == null) {
            send(exchange, 400, "{}");
            return;
        }
        if (identity == null || identity.isEmpty()) {
            byte[] page = ("<html><body><form method=\"get\" action=\"/api/v1/login/browser\">"
                    + "<input type=\"hidden\" name=\"state\" value=\""
                    + state.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
                    + "<label>Google account <input type=\"email\" name=\"login_hint\"></label>"
                    + "<input type=\"submit\" value=\"Sign in\"></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        String location = OAUTH_REDIRECT + "?state=" + URLEncoder.encode(state, "UTF-8")
                + "&access_token=" + URLEncoder.encode(ExternalSignIn.issueToken("google", identity), "UTF-8")
                + "&expires_in=3599";
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Deletes the account of the calling device with all its notes. */
    private void dropout(HttpExchange exchange) throws IOException {
        readBody(exchange);
        synchronized (this) {
            Device device = devices.get(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
            Account account = device == null ? null : accounts.get(device.accountId);
            if (account == null || account.dropped) {
                send(exchange, 401, "{}");
                return;
            }
            account.dropped = true;
            account.items.clear();
            identities.values().remove(account.id);
            // every device of the account, this one too, wipes its data on its next sync
            orderWipeout(account.id);
        }
        send(exchange, 200, "{}");
    }

    // ---- JSON-RPC methods

    private Map<String, Object> login(Map<String, Object> params) throws RpcError {
        Account account = authenticate(params);
        Object expected = params.get("account");
        if (expected != null && ((Number) expected).longValue() != account.id) {
            throw new RpcError(440, "account does not match");
        }
        return authResult(account, newDevice(account, params));
    }

    private Map<String, Object> signup(Map<String, Object> params) throws RpcError {
        String authority = (String) params.get("authority");
        Map<String, Object> credentials = asMap(params.get("credentials"));
        Object nek = params.get("nek");
        if (nek == null) {
            throw new RpcError(442, "nek is required");
        }
        String identityId = identityOf(authority, credentials);
        if (identities.containsKey(authority + ":" + identityId)) {
            throw new RpcError(441, "already in use");
        }
        Account account = new Account();
        account.id = nextAccountId++;
        account.authority = authority;
        account.identityId = identityId;
        if ("email".equals(authority)) {
            String password = (String) credentials.get("password");
            if (password == null || password.isEmpty()) {
                throw new RpcError(442, "password is required");
            }
            account.passwordHash = hashPassword(password);
        }
        account.nek = nek;
        account.created = now();
        account.modified = account.created;
        account.repositoryBuilt = account.created;
        accounts.put(account.id, account);
        identities.put(authority + ":" + identityId, account.id);
        return authResult(account, newDevice(account, params));
    }

    private Map<String, Object> sync(String token, Map<String, Object> params) throws RpcError {
        Device device = requireDevice(token);
        Account account = accounts.get(device.accountId);
        if (!"1.1".equals(params.get("apiversion"))) {
            throw new RpcError(448, "unsupported client version");
        }
        if (((Number) params.get("account_id")).longValue() != account.id) {
            throw new RpcError(440, "account does not match");
        }
        if (device.redirect) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("token", device.token);
            throw new RpcError(550, "account redirection", data);
        }
        List<Object> commands = new ArrayList<>();
        Map<String, Object> checkinResults = new LinkedHashMap<>();
        List<Object> checkouts = new ArrayList<>();
        long base = ((Number) params.get("checkout")).longValue();
        if (device.wipeout) {
            commands.add("wipeout");
        } else {
            if (!account.repositoryBuilt.equals(params.get("repository_built"))) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("repository_built", account.repositoryBuilt);
                throw new RpcError(447, "repository rebuilt", data);
            }
            // changes since the client's base, before this request's check-ins
            TreeMap<Long, List<Object>> byRevision = new TreeMap<>();
            for (Map<String, Object> item : account.items.values()) {
                long revision = ((Number) item.get("revision")).longValue();
                if (revision > base) {
                    byRevision.computeIfAbsent(revision, r -> new ArrayList<>()).add(item);
                }
            }
            for (Map.Entry<Long, List<Object>> entry : byRevision.entrySet()) {
                List<Object> batch = new ArrayList<>();
                batch.add(entry.getKey());
                batch.add(entry.getValue());
                checkouts.add(batch);
            }
            for (Object element : (List<?>) params.get("checkin")) {
                Map<String, Object> item = new LinkedHashMap<>(asMap(element));
                Object localId = item.remove("id");
                checkinResults.put(String.valueOf(localId), checkin(account, item));
            }
            device.lastSynced = now();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("BASE", base);
        result.put("HEAD", account.head);
        result.put("account", accountState(account));
        result.put("device", deviceState(device));
        result.put("checkin", checkinResults);
        result.put("checkout", checkouts);
        result.put("prefs", new LinkedHashMap<>());
        result.put("commands", commands);
        return result;
    }

    /**
     * [200, revision], [409, the server's copy] or [400]. An item without a body (a change of its
     * status only) keeps the body stored.
     */
    private List<Object> checkin(Account account, Map<String, Object> item) {
        List<Object> result = new ArrayList<>();
        Object uuid = item.get("uuid");
        Object revision = item.get("revision");
        Map<String, Object> stored = account.items.get(uuid);
        if (stored != null && !item.containsKey("title")) {
            for (String key : new String[]{"title", "content", "locked", "modified"}) {
                item.put(key, stored.get(key));
            }
        }
        if (!(uuid instanceof String) || !(revision instanceof Number)
                || !(item.get("title") instanceof Map) || !(item.get("content") instanceof Map)) {
            result.add(400);
            return result;
        }
        long current = stored == null ? 0 : ((Number) stored.get("revision")).longValue();
        if (((Number) revision).longValue() != current) {
            result.add(409);
            result.add(stored);
            return result;
        }
        account.head++;
        item.put("revision", account.head);
        account.items.put((String) uuid, item);
        account.modified = now();
        result.add(200);
        result.add(account.head);
        return result;
    }

    private Map<String, Object> wipeoutComplete(String token) throws RpcError {
        Device device = devices.get(token);
        if (device == null) {
            throw new RpcError(446, "authentication required");
        }
        devices.remove(token);
        return new LinkedHashMap<>();
    }

    // ---- accounts and devices

    private Account authenticate(Map<String, Object> request) throws RpcError {
        String authority = (String) request.get("authority");
        Map<String, Object> credentials = asMap(request.get("credentials"));
        String identityId = identityOf(authority, credentials);
        Long id = identities.get(authority + ":" + identityId);
        if (id == null) {
            if ("email".equals(authority)) {
                // the address may belong to an account made with another provider
                for (Account other : accounts.values()) {
                    if (!other.dropped && identityId.equals(other.identityId)) {
                        throw new RpcError(444, "password does not match",
                                suggest(other.authority));
                    }
                }
            }
            throw new RpcError(445, "user not found");
        }
        Account account = accounts.get(id);
        if ("email".equals(authority)
                && !checkPassword((String) credentials.get("password"), account.passwordHash)) {
            throw new RpcError(444, "password does not match", suggest("email"));
        }
        return account;
    }

    private static Map<String, Object> suggest(String authority) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("auth_suggest", authority);
        return data;
    }

    /**
     * The identity an authority's credentials name: the e-mail address, or for Google and
     * Facebook the identity the sign-in stand-in issued the access token for (else 443).
     */
    private static String identityOf(String authority, Map<String, Object> credentials) throws RpcError {
        if ("email".equals(authority)) {
            Object email = credentials.get("email");
            if (!(email instanceof String) || !((String) email).contains("@")) {
                throw new RpcError(442, "email is required");
            }
            return ((String) email).toLowerCase(Locale.ROOT);
        }
        if ("google".equals(authority) || "facebook".equals(authority)) {
            Object accessToken = credentials.get("access_token");
            String identity = accessToken instanceof String
                    ? ExternalSignIn.identityOf(authority, (String) accessToken) : null;
            if (identity == null) {
                throw new RpcError(443, "external authentication failed");
            }
            return identity;
        }
        throw new RpcError(442, "unknown authority " + authority);
    }

    private Device requireDevice(String token) throws RpcError {
        Device device = token == null ? null : devices.get(token);
        if (device == null) {
            throw new RpcError(446, "authentication required");
        }
        return device;
    }

    private Device newDevice(Account account, Map<String, Object> request) {
        Device device = new Device();
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        device.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        device.accountId = account.id;
        device.deviceId = String.valueOf(asMap(request.get("device")).get("id"));
        device.created = now();
        device.lastSynced = device.created;
        device.authority = account.authority;
        device.identityId = account.identityId;
        devices.put(device.token, device);
        return device;
    }

    private Map<String, Object> authResult(Account account, Device device) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("account", accountState(account));
        result.put("device", deviceState(device));
        return result;
    }

    private Map<String, Object> accountState(Account account) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", account.id);
        map.put("nek", account.nek);
        map.put("created", account.created);
        map.put("modified", account.modified);
        map.put("repository_built", account.repositoryBuilt);
        map.put("notes_count", account.items.size());
        Map<String, Object> identity = new LinkedHashMap<>();
        identity.put("id", account.identityId);
        Map<String, Object> ofAuthority = new LinkedHashMap<>();
        ofAuthority.put(account.identityId, identity);
        Map<String, Object> all = new LinkedHashMap<>();
        for (String authority : new String[]{"email", "google", "facebook", "colornote"}) {
            all.put(authority, new LinkedHashMap<>());
        }
        all.put(account.authority, ofAuthority);
        map.put("identities", all);
        map.put("realtime_sync_enable", false);
        return map;
    }

    private Map<String, Object> deviceState(Device device) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("created", device.created);
        map.put("last_synced", device.lastSynced);
        map.put("state", 0);
        Map<String, Object> authentication = new LinkedHashMap<>();
        authentication.put("authority", device.authority);
        authentication.put("id", device.identityId);
        map.put("authentication", authentication);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", device.token);
        map.put("token", token);
        return map;
    }

    // ---- helpers

    private String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    private static boolean checkPassword(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        String[] parts = stored.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[1]);
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Timestamps as the client writes them: ISO 8601 UTC with milliseconds. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, Object> error(RpcError e) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", e.code);
        error.put("message", e.getMessage());
        if (e.data != null) {
            error.put("data", e.data);
        }
        return error;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("object expected");
        }
        return (Map<String, Object>) value;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
