package care;

import android.content.Context;

import core.AppServices;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Care state (prefs "careState" in PULSO's store): {enabled, features {strongFall, voice},
 * events [...]}. The instance is the lock for its read-modify-write.
 */
public final class CareManager {
    public static final CareManager INSTANCE = new CareManager();

    private CareManager() {
    }

    public static JSONObject loadState(Context context) {
        try {
            return new JSONObject(PulsoStore.prefs(context).getString("careState", "{}"));
        } catch (JSONException unreadable) {
            return new JSONObject();
        }
    }

    public static boolean isCareEnabled(Context context) {
        return loadState(context).optBoolean("enabled");
    }

    public static boolean isFeatureEnabled(Context context, String feature) {
        JSONObject features = loadState(context).optJSONObject("features");
        return features != null && features.optBoolean(feature);
    }

    private void save(Context context, JSONObject state) {
        PulsoStore.prefs(context).edit().putString("careState", state.toString()).commit();
    }

    /** Notes the last sign of activity. */
    public final synchronized void onActivity(Context context) {
        try {
            JSONObject state = loadState(context);
            state.put("lastActivityAt", Instant.now().toString());
            save(context, state);
        } catch (JSONException ignored) {
        }
    }

    /** Notes when PULSO stopped watching, with the coverage start it had. */
    public final synchronized void onCoverageStopped(Context context) {
        try {
            JSONObject state = loadState(context);
            long start = PulsoStore.prefs(context).getLong("coverageStart", 0L);
            state.put("lastCoverage", new JSONObject()
                    .put("from", start > 0 ? Instant.ofEpochMilli(start).toString() : JSONObject.NULL)
                    .put("to", Instant.now().toString()));
            save(context, state);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends a care event to the server in the background; once it is accepted the stored event
     * is marked "dispatched" (its status stays as it was when the server cannot be reached).
     */
    public final void dispatch(Context context, JSONObject event) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String token = AppServices.sessionToken(app);
        String body = event.toString();
        PulsoStore.executor.execute(() -> {
            try {
                JSONObject answer = AppServices.request("POST", "/api/care/events", token, new JSONObject(body));
                if (!AppServices.isSuccess(answer)) return;
                synchronized (INSTANCE) {
                    JSONObject state = loadState(app);
                    JSONArray events = state.optJSONArray("events");
                    for (int i = 0; events != null && i < events.length(); i++) {
                        JSONObject stored = events.optJSONObject(i);
                        if (stored != null && stored.optString("id").equals(event.optString("id"))) {
                            stored.put("dispatched", true).put("status", "dispatched");
                        }
                    }
                    save(app, state);
                }
            } catch (JSONException ignored) {
            }
        });
    }
}
