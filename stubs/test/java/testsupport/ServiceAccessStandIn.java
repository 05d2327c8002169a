package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Génesis service-access server https://admin.service.example (/api/service/redeem,
 * /api/service/status), which can't be had here. It ALWAYS refuses (401): no code is ever redeemed
 * and no access is ever confirmed. Loopback only; the app reaches it through the system property
 * "genesis.service.base", which {@link #start()} sets. Every request path is kept in {@link #paths}.
 */
public final class ServiceAccessStandIn {
    public static final List<String> paths = new ArrayList<>();
    private static HttpServer server;

    private ServiceAccessStandIn() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                synchronized (paths) {
                    paths.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                }
                byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(401, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        System.setProperty("genesis.service.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }
}
