/*
 * Keeps at most one lost-device request as JSON under the key "request" in private preferences,
 * next to an "enabled" flag that save turns on and clear turns off. AppServices reads that flag
 * and checks the loaded request.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Keeps the active lost-device request in private preferences. */
public final class LostDeviceStore {
    public final Context context;

    public LostDeviceStore(Context context) {
        this.context = context;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("abrazo-lost-device-v1", Context.MODE_PRIVATE);
    }

    /** The stored request, or null when there is none or it cannot be read. */
    public final LostDeviceRequest load() {
        String stored = prefs(context).getString("request", null);
        if (stored == null) return null;
        try {
            JSONObject json = new JSONObject(stored);
            // A missing id throws and gives null, but a missing token or expiry loads as "" or 0,
            // which AppServices.isRequestValid then rejects.
            return new LostDeviceRequest(json.getString("id"), json.optString("token"), json.optLong("expiresAt"));
        } catch (Exception unreadable) {
            return null;
        }
    }

    public final void save(LostDeviceRequest request) {
        try {
            // Request and flag are written in one synchronous commit.
            prefs(context).edit().putString("request", request.toJson().toString()).putBoolean("enabled", true).commit();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void clear() {
        prefs(context).edit().remove("request").putBoolean("enabled", false).commit();
    }
}
