package com.ixteren.mobile;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs stubs/app_host_stub.py on loopback with a family's side of the server, and points the app at
 * it ("ixteren.api.base").
 */
final class AppHostStub implements AutoCloseable {
    /** The session that the app host issued to the family's member who signs in. */
    static final String SESSION = "sesion-familia-0123456789abcdef0123456789";

    private final Process process;
    final String base;

    /** family: the JSON file's content (see the stand-in's own description). */
    AppHostStub(JSONObject family) throws Exception {
        File file = File.createTempFile("family", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), family.toString().getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("python3", "stubs/app_host_stub.py", file.getPath(), "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + line.substring(5).trim();
        System.setProperty("ixteren.api.base", base);
    }

    /** A family whose member holds the session {@link #SESSION}. */
    static JSONObject family() throws Exception {
        return new JSONObject().put("sessions", new JSONArray().put(SESSION));
    }

    /** The page signs in as the page does: the app host's session cookie, then a finished load. */
    static MainActivity signIn(String session) {
        testsupport.KeyStoreStandIn.install();
        CookieManager.getInstance().setCookie(MainActivity.HOME_URL, MainActivity.SESSION_COOKIE + "=" + session);
        MainActivity activity = WebHostTest.start();
        WebHostTest.playPage(activity, MainActivity.HOME_URL);
        return activity;
    }

    /** The page signs out: its cookie is gone when the next load finishes. */
    static void signOut(MainActivity activity) {
        CookieManager.getInstance().removeAllCookies(null);
        WebHostTest.playPage(activity, MainActivity.HOME_URL);
    }

    /** Requests received so far whose path starts with prefix, each with the status it got. */
    List<JSONObject> received(String prefix) throws Exception {
        JSONArray all;
        try (InputStream in = new URL(base + "/__received").openStream()) {
            all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("requests");
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("path").startsWith(prefix)) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** Waits up to 5 s for at least n such requests. */
    List<JSONObject> await(String prefix, int n) throws Exception {
        List<JSONObject> got = received(prefix);
        for (int i = 0; i < 100 && got.size() < n; i++) {
            Thread.sleep(50);
            got = received(prefix);
        }
        return got;
    }

    @Override
    public void close() {
        System.clearProperty("ixteren.api.base");
        process.destroy();
    }
}
