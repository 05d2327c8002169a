package com.ixteren.mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs stubs/app_host_stub.py on loopback and points the app at it ("ixteren.api.base"). */
final class AppHostStub implements AutoCloseable {
    private final Process process;
    final String base;

    AppHostStub() throws Exception {
        process = new ProcessBuilder("python3", "stubs/app_host_stub.py", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + line.substring(5).trim();
        System.setProperty("ixteren.api.base", base);
    }

    private String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void answer(String method, String path, int status, JSONObject body) throws Exception {
        call("POST", "/__answer", new JSONObject().put("method", method).put("path", path)
                .put("status", status).put("body", body).toString());
    }

    /** Requests received so far whose path starts with prefix. */
    List<JSONObject> received(String prefix) throws Exception {
        JSONArray all = new JSONObject(call("GET", "/__received", null)).getJSONArray("requests");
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
