package testsupport;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Génesis service-access server https://admin.service.example (/api/service/redeem,
 * /api/service/status), which can't be had here. It ALWAYS refuses (401): no code is ever redeemed
 * and no access is ever confirmed. HTTPS on loopback only, with the update stand-in's TLS
 * certificate, which {@link #start()} makes this JVM trust as a device trusts the real server's;
 * the app reaches it through the system property "genesis.service.base", which start() also sets.
 * Every request path is kept in {@link #paths}.
 */
public final class ServiceAccessStandIn {
    public static final List<String> paths = new ArrayList<>();
    private static HttpsServer server;

    private ServiceAccessStandIn() {
    }

    public static synchronized void start() throws Exception {
        SSLContext tls = UpdateServerStandIn.loopbackTls();
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("genesis.service.base", "https://127.0.0.1:" + server.getAddress().getPort());
    }
}
