/*
 * Keeps PULSO's state in one private preferences file and turns it into system alarms and
 * notification channels. Each reader parses the stored JSON again on every call and falls back to
 * an empty object or set when the text cannot be read, so loadState never returns null. refresh is
 * where stored reminders become RING alarms and the next CARE_PROBE is scheduled, and it runs
 * under the instance lock. pause writes the local flag first, then stops the service and
 * refreshes, so the refresh already sees the pause; only then does it post to the server on the
 * single-thread executor.
 */
package care;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixteren.mobile.MainActivity;
import com.ixteren.mobile.PulsoAlarmReceiver;
import com.ixteren.mobile.PulsoService;

import core.AppServices;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PULSO state in prefs "abrazo-pulso-v1": "state" ({configuration {enabled, timeZone},
 * reminders [{id, at}]}) as the server sent it, "paused", "careState", "signal", "notified".
 * The instance is the lock for signal writes.
 */
public final class PulsoStore {
    public static final PulsoStore INSTANCE = new PulsoStore();
    /**
     * One worker thread, so the network posts queued here, from pause and from
     * CareManager.dispatch, run one after another in the order they were submitted.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();
    // True while PulsoService is in the foreground.
    public static volatile boolean running;
    // The server configuration is asked for again every 15 minutes.
    public static final long PROBE_INTERVAL_MS = 15 * 60_000L;

    private PulsoStore() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("abrazo-pulso-v1", Context.MODE_PRIVATE);
    }

    public static JSONObject loadState(Context context) {
        try {
            return new JSONObject(prefs(context).getString("state", "{}"));
        } catch (JSONException unreadable) {
            return new JSONObject();
        }
    }

    /** Configured once the server has sent a configuration. */
    public static boolean isConfigured(Context context) {
        return loadState(context).optJSONObject("configuration") != null;
    }

    /** Enabled in the configuration and not paused on this phone. */
    public static boolean isEnabled(Context context) {
        JSONObject configuration = loadState(context).optJSONObject("configuration");
        return configuration != null && configuration.optBoolean("enabled")
                && !prefs(context).getBoolean("paused", false);
    }

    public static JSONObject findReminder(Context context, String id) {
        JSONArray reminders = loadState(context).optJSONArray("reminders");
        // An empty id never matches, even when a stored reminder has no "id" and optString would
        // give an empty string.
        if (reminders == null || id.isEmpty()) return null;
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder != null && id.equals(reminder.optString("id"))) return reminder;
        }
        return null;
    }

    /** ISO-8601 instant to epoch millis. */
    public static long parseMillis(String text) {
        // Needs a full instant with an offset, such as text ending in Z; other text throws
        // DateTimeParseException, which refresh catches so it can skip that reminder.
        return Instant.parse(text).toEpochMilli();
    }

    /** Opens the PULSO page of the app, naming the reminder when there is one. */
    public static PendingIntent openIntent(Context context, String reminderId) {
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("vobix_url", reminderId == null ? "/pulso.html" : "/pulso.html?recordatorio=" + Uri.encode(reminderId));
        // The request code is 0 for the plain page and the id's hash for a reminder, so each
        // reminder keeps its own pending intent, and FLAG_UPDATE_CURRENT refreshes its url.
        return PendingIntent.getActivity(context, reminderId == null ? 0 : reminderId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Ids of the reminders already shown. */
    public static Set<String> notifiedIds(Context context) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            JSONArray stored = new JSONArray(prefs(context).getString("notified", "[]"));
            // If the list is malformed, the ids read before the error are kept, possibly none.
            for (int i = 0; i < stored.length(); i++) ids.add(stored.getString(i));
        } catch (JSONException unreadable) {
        }
        return ids;
    }

    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When a channel with one of these ids already exists, Android keeps it and does not
        // change its importance afterwards.
        NotificationChannel runningChannel = new NotificationChannel("abrazo-pulso-running-v1", "PULSO activo",
                NotificationManager.IMPORTANCE_LOW);
        runningChannel.setShowBadge(false);
        manager.createNotificationChannel(runningChannel);
        manager.createNotificationChannel(new NotificationChannel("abrazo-pulso-reminder-v1", "Recordatorios PULSO",
                NotificationManager.IMPORTANCE_HIGH));
    }

    static PendingIntent alarmIntent(Context context, String action, String reminderId, int flags) {
        Intent intent = new Intent(context, PulsoAlarmReceiver.class).setAction(action);
        // The data Uri makes each reminder's intent distinct under Intent.filterEquals, so a later
        // cancel with the same action and id matches exactly the alarm set for that reminder.
        if (reminderId != null) intent.setData(Uri.parse("abrazo-pulso://reminder/" + Uri.encode(reminderId)));
        // CARE_PROBE has no reminder id and uses request code 1, which keeps it apart from the
        // plain open intent.
        return PendingIntent.getBroadcast(context, reminderId == null ? 1 : reminderId.hashCode(), intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the system alarms from the stored state: one RING per reminder still ahead and not yet
     * shown (only while enabled), and the next CARE_PROBE. Reminders in removedIds lose their alarm.
     */
    public final synchronized void refresh(Context context, Collection<String> removedIds) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (String id : removedIds) {
            // Alarms of reminders the server dropped are cancelled first, because they no longer
            // appear in the stored list walked below.
            alarms.cancel(alarmIntent(context, "RING", id, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        boolean enabled = isConfigured(context) && isEnabled(context);
        JSONArray reminders = loadState(context).optJSONArray("reminders");
        Set<String> shown = notifiedIds(context);
        long now = System.currentTimeMillis();
        for (int i = 0; reminders != null && i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder == null) continue;
            String id = reminder.optString("id");
            PendingIntent ring = alarmIntent(context, "RING", id, PendingIntent.FLAG_UPDATE_CURRENT);
            long at;
            try {
                at = parseMillis(reminder.getString("at"));
            } catch (Exception badTime) {
                continue;
            }
            // For example, a reminder one hour ahead that has not been shown gets a wake-up alarm,
            // but once PULSO is paused or the reminder is in "notified", the same alarm is
            // cancelled.
            if (enabled && at > now && !shown.contains(id)) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring);
            } else {
                alarms.cancel(ring);
            }
        }
        // Each refresh moves the probe to 900000 ms from now. The identical pending intent
        // replaces the earlier alarm, and ContextTask.probe calls refresh again, which keeps the
        // chain going. An unconfigured phone gets no probe.
        if (isConfigured(context)) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + PROBE_INTERVAL_MS,
                    alarmIntent(context, "CARE_PROBE", null, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /** "PAUSAR": stops PULSO on this phone until the server says otherwise, and tells the server. */
    public final void pause(Context context) {
        // commit writes synchronously, so isEnabled inside the refresh below already reads paused
        // and cancels every pending RING.
        prefs(context).edit().putBoolean("paused", true).commit();
        context.stopService(new Intent(context, PulsoService.class));
        // An empty list is passed because no reminders were removed; the pause alone makes refresh
        // cancel the rings.
        refresh(context, java.util.Collections.emptyList());
        // The token is read on the calling thread before the post is queued.
        String token = AppServices.sessionToken(context);
        executor.execute(() -> {
            try {
                // The answer is ignored and a failed post is not retried here; the local pause
                // stays until a probe finds "paused" false.
                AppServices.request("POST", "/api/pulso/pause", token,
                        new JSONObject().put("at", Instant.now().toString()));
            } catch (JSONException ignored) {
            }
        });
    }
}
