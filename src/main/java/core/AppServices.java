package core;

import android.content.Context;
import android.content.Intent;

import com.ixteren.mobile.LostDeviceLocationService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import voice.VoiceRegistry;

/**
 * App-wide helpers shared by the services: the app server's base URL, plain JSON requests to it,
 * and the lost-device request rules.
 */
public final class AppServices {
    public static final AppServices INSTANCE = new AppServices();

    // The app server. A run points it elsewhere with the system property "ixteren.api.base".
    public static final String DEFAULT_BASE = "https://chat.example";

    /** The voice assistant's pending order (Abrazo por voz). */
    public static final VoiceRegistry voice = VoiceRegistry.instance;

    private AppServices() {
    }

    // ---- app server ----

    public static String apiUrl(String path) {
        String base = System.getProperty("ixteren.api.base", DEFAULT_BASE);
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + path;
    }

    /**
     * Sends one JSON request (body null = GET) with the bearer token when there is one. Returns
     * the answer as {"status": code, "body": parsed-or-empty}; network errors give status 0.
     */
    public static JSONObject request(String method, String path, String token, JSONObject body) {
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl(path)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            result.put("status", code);
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    // Answers larger than 1 MB are cut off.
                    while ((read = stream.read(chunk)) > 0 && buffer.size() < 1 << 20) buffer.write(chunk, 0, read);
                    text = buffer.toString("UTF-8");
                }
            }
            JSONObject parsed;
            try {
                parsed = new JSONObject(text);
            } catch (Exception notJson) {
                parsed = new JSONObject();
            }
            result.put("body", parsed);
        } catch (Exception failed) {
            try {
                result.put("status", 0).put("body", new JSONObject());
            } catch (Exception ignored) {
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    public static boolean isSuccess(JSONObject answer) {
        int status = answer.optInt("status");
        return status >= 200 && status < 300;
    }

    /** The signed-in session token kept by SessionStore, or "" when there is none. */
    public static String sessionToken(Context context) {
        try {
            return new app.actions.SessionStore(context).readSession();
        } catch (Throwable unavailable) {
            return "";
        }
    }

    // ---- lost device ----

    /** Lost-device location is on while a request is stored and not switched off. */
    public static boolean isLostDeviceEnabled(Context context) {
        return LostDeviceStore.prefs(context).getBoolean("enabled", false);
    }

    /** A request is valid with a well-formed id, a token and an expiry still ahead. */
    public static boolean isRequestValid(Context context, LostDeviceRequest request) {
        return request != null && request.id.matches("[a-zA-Z0-9-]{1,80}")
                && request.token.length() >= 16 && request.expiresAt > System.currentTimeMillis();
    }

    /**
     * Ends lost-device location for the stored request (an empty id means whichever is stored):
     * clears it and stops the service.
     */
    public static void stopLostDevice(Context context, String requestId) {
        LostDeviceStore store = new LostDeviceStore(context);
        LostDeviceRequest request = store.load();
        if (request != null && !requestId.isEmpty() && !requestId.equals(request.id)) {
            return;
        }
        store.clear();
        context.stopService(new Intent(context, LostDeviceLocationService.class));
    }
}
