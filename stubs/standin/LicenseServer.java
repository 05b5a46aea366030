// Stand-in for the licence server (the listProducts, exchangeLicense and updateLicense endpoints of
// LicenseRpc): it lists the premium catalogue and refuses every licence request, on the loopback
// interface. It signs nothing and knows no key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Start with {@link #start(int)} (0 = any free port) and point the client at {@link #uri()}.
 */
public class LicenseServer {
    /** The error code of every refusal. */
    public static final int REFUSED = 40300;
    /** The yearly product code of the catalogue it lists. */
    public static final String YEARLY_CODE = "1";

    private final HttpServer http;

    private LicenseServer(HttpServer http) {
        this.http = http;
    }

    public static LicenseServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LicenseServer server = new LicenseServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public URI uri() {
        return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream ins = exchange.getRequestBody()) {
            ins.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/listProducts")) {
            send(exchange, 200, "{\"premium_basic\":{\"yearly\":\"" + YEARLY_CODE + "\"}}");
        } else if (path.endsWith("/exchangeLicense") || path.endsWith("/updateLicense")) {
            send(exchange, 403, "{\"code\":" + REFUSED + ",\"message\":\"licence refused\"}");
        } else {
            send(exchange, 404, "{\"code\":40400,\"message\":\"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outs = exchange.getResponseBody()) {
            outs.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("licence stand-in at " + server.uri());
    }
}
