// Stand-in for the maker's update server (https://app-updates.example/downloads/), which can't be
// had: serves a signed release manifest (release.json) and the release file beside it over HTTPS
// on loopback, with a TLS certificate and a manifest-signing key of its own. configure() hands the
// app its address and public key through the app's settings (app_updates: base_url,
// manifest_key); trustInThisProcess() makes this JVM trust its certificate, as a device would
// trust the maker's. ServiceAccessStandIn serves with the same TLS (loopbackTls).
package testsupport;

import android.content.Context;

import app.actions.ManifestSignatureVerifier;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServerStandIn {
    private static SSLContext loopback;

    private final KeyPair signing;
    private final SSLContext tls;
    private HttpsServer server;
    private volatile byte[] manifest = "{}".getBytes(StandardCharsets.UTF_8);
    private volatile String fileName = "";
    private volatile byte[] file = new byte[0];

    public UpdateServerStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        signing = generator.generateKeyPair();
        tls = loopbackTls();
    }

    /**
     * TLS for 127.0.0.1 that trusts only its own key and certificate, made once per run with the
     * JDK's keytool.
     */
    static synchronized SSLContext loopbackTls() throws Exception {
        if (loopback != null) return loopback;
        File dir = Files.createTempDirectory("update-standin").toFile();
        File store = new File(dir, "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        loopback = SSLContext.getInstance("TLS");
        loopback.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return loopback;
    }

    public UpdateServerStandIn start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/downloads/release.json") ? manifest
                    : path.equals("/downloads/" + fileName) ? file : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/downloads/";
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(signing.getPublic().getEncoded());
    }

    public void configure(Context context) {
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit()
                .putString("base_url", baseUrl()).putString("manifest_key", publicKey()).commit();
    }

    private javax.net.ssl.SSLSocketFactory previousFactory;

    public void trustInThisProcess() {
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Back to the trust this JVM had before trustInThisProcess. */
    public void restoreTrust() {
        if (previousFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    /**
     * Publishes one release: served is what the server sends, declared what the manifest's size
     * and hash describe (the same bytes for a good release). otherKey signs with a key the app
     * does not know.
     */
    public void publish(String version, long code, byte[] declared, byte[] served, String certificate, boolean otherKey)
            throws Exception {
        fileName = "ixteren-" + code + ".apk";
        file = served;
        JSONObject release = new JSONObject().put("version", version).put("code", code).put("file", fileName)
                .put("bytes", declared.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(declared)))
                .put("certificate", certificate).put("minSdk", 26);
        JSONObject body = new JSONObject().put("releases", new JSONArray().put(release));
        KeyPair key = signing;
        if (otherKey) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            key = generator.generateKeyPair();
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        // The form the signature covers, as the app checks it.
        signer.update(ManifestSignatureVerifier.canonical(body).getBytes(StandardCharsets.UTF_8));
        body.put("manifestSignature", Base64.getEncoder().encodeToString(signer.sign()));
        manifest = body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
