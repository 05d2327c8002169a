package care;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.ixteren.mobile.PulsoService;

import core.AppServices;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Background work with a context; kind 0 is the CARE_PROBE. */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                probe();
                return;
            default:
                return;
        }
    }

    /**
     * Takes PULSO's configuration from the server ({configuration, reminders, care, paused}),
     * stores it, resets the alarms, and starts or stops PulsoService to match. When the server
     * cannot be reached the stored state is used.
     */
    private void probe() {
        Set<String> removed = new LinkedHashSet<>();
        JSONObject answer = AppServices.request("GET", "/api/pulso/state", AppServices.sessionToken(context), null);
        JSONObject body = answer.optJSONObject("body");
        if (AppServices.isSuccess(answer) && body != null && body.optJSONObject("configuration") != null) {
            try {
                JSONArray oldReminders = PulsoStore.loadState(context).optJSONArray("reminders");
                JSONArray reminders = body.optJSONArray("reminders");
                if (reminders == null) reminders = new JSONArray();
                Set<String> kept = new LinkedHashSet<>();
                for (int i = 0; i < reminders.length(); i++) kept.add(reminders.getJSONObject(i).optString("id"));
                for (int i = 0; oldReminders != null && i < oldReminders.length(); i++) {
                    String id = oldReminders.getJSONObject(i).optString("id");
                    if (!kept.contains(id)) removed.add(id);
                }
                JSONObject state = new JSONObject().put("configuration", body.getJSONObject("configuration"))
                        .put("reminders", reminders);
                synchronized (CareManager.INSTANCE) {
                    JSONObject care = CareManager.loadState(context);
                    JSONObject remoteCare = body.optJSONObject("care");
                    care.put("enabled", remoteCare != null && remoteCare.optBoolean("enabled"));
                    care.put("features", remoteCare != null && remoteCare.optJSONObject("features") != null
                            ? remoteCare.getJSONObject("features") : new JSONObject());
                    PulsoStore.prefs(context).edit().putString("state", state.toString())
                            .putString("careState", care.toString()).commit();
                }
                // A local pause ends only when the server says so.
                if (body.has("paused") && !body.optBoolean("paused")) {
                    PulsoStore.prefs(context).edit().remove("paused").commit();
                }
            } catch (JSONException malformed) {
                // A malformed answer leaves the stored state as it was.
            }
        }
        PulsoStore.INSTANCE.refresh(context, removed);
        boolean wanted = PulsoStore.isConfigured(context) && PulsoStore.isEnabled(context);
        if (wanted && !PulsoStore.running) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, PulsoService.class));
            } catch (RuntimeException notAllowed) {
                // Background starts can be refused; the next probe tries again.
            }
        } else if (!wanted && PulsoStore.running) {
            context.stopService(new Intent(context, PulsoService.class));
        }
    }
}
