/*
 * Keeps the daily check-in alarms in shared preferences, mirrors them with the app server and arms
 * one AlarmManager broadcast per alarm. sync takes the server list, keeps local snoozes of the
 * same ring, moves overdue rings forward and sets or cancels each system alarm by the "enabled"
 * flag, then makes sure the periodic sync job exists. confirm and snooze each rewrite one alarm
 * through find, save, finishRing and schedule; confirm also posts a report on the single-thread
 * executor. Every read parses the stored text afresh, so a changed alarm object only lasts once
 * save writes it back.
 */
package core;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixteren.mobile.EasyAlarmActivity;
import com.ixteren.mobile.EasyAlarmReceiver;
import com.ixteren.mobile.EasyAlarmSyncJob;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daily "¿Estás bien hoy?" alarms. Stored in prefs "easy-alarms-v1": "alarms" (array of
 * {id, at, attempt, snoozedFrom}), "enabled", and "active" (the alarm ringing now).
 */
public final class EasyAlarms {
    /**
     * One thread, so confirm reports leave in order and the blocking network call stays off the
     * caller's thread.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();
    public static final String CHANNEL = "abrazo-easy-alarm-v1";
    /**
     * 30 × 60 000 = 1 800 000 ms.
     */
    public static final long SNOOZE_MS = 30 * 60_000L;
    public static final int SYNC_JOB_ID = 7301;

    private EasyAlarms() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easy-alarms-v1", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Missing or unreadable text gives an empty list instead of an exception.
     */
    public static JSONArray alarms(Context context) {
        try {
            return new JSONArray(prefs(context).getString("alarms", "[]"));
        } catch (JSONException unreadable) {
            return new JSONArray();
        }
    }

    /** The stored alarm with this id, or null. */
    public static JSONObject find(Context context, String id) {
        if (id == null || id.isEmpty()) return null;
        JSONArray list = alarms(context);
        for (int i = 0; i < list.length(); i++) {
            JSONObject alarm = list.optJSONObject(i);
            if (alarm != null && id.equals(alarm.optString("id"))) return alarm;
        }
        return null;
    }

    /** ISO-8601 instant to epoch millis; text that is not one throws DateTimeParseException. */
    public static long parseTime(String text) {
        return Instant.parse(text).toEpochMilli();
    }

    /** Opens the check-in screen for the alarm. */
    public static PendingIntent openIntent(Context context, JSONObject alarm) {
        String id = alarm.optString("id");
        Intent intent = new Intent(context, EasyAlarmActivity.class)
                .putExtra("alarmId", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id's hash is the request code, and FLAG_UPDATE_CURRENT rewrites the alarmId extra of
        // a matching earlier PendingIntent.
        return PendingIntent.getActivity(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Aviso diario ESTOY BIEN HOY",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Te pregunta cada día si estás bien.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static PendingIntent ringIntent(Context context, String id) {
        // Every ring uses request code 0; the data URI carrying the encoded id tells them apart,
        // so each id owns one system alarm, scheduling it again replaces that alarm, and cancel
        // rebuilds the same intent to find it.
        Intent intent = new Intent(context, EasyAlarmReceiver.class).setAction("RING")
                .setData(Uri.parse("abrazo-easy-alarm://alarm/" + Uri.encode(id)));
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets the system alarm for the alarm's "at" (exact when the app may). */
    public static void schedule(Context context, JSONObject alarm) {
        long at;
        try {
            // A missing or non-ISO "at" leaves nothing set.
            at = parseTime(alarm.getString("at"));
        } catch (Exception unusable) {
            return;
        }
        createChannel(context);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent ring = ringIntent(context, alarm.optString("id"));
        // Without exact-alarm permission the inexact call lets the system deliver the ring later
        // than "at".
        if (manager.canScheduleExactAlarms()) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring);
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring);
        }
    }

    static void cancel(Context context, String id) {
        context.getSystemService(AlarmManager.class).cancel(ringIntent(context, id));
    }

    /**
     * Replaces every stored entry with the alarm's id; an id that is not stored is not added, and
     * non-object entries are dropped.
     */
    static void save(Context context, JSONObject alarm) {
        JSONArray list = alarms(context);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject stored = list.optJSONObject(i);
            if (stored != null && alarm.optString("id").equals(stored.optString("id"))) {
                updated.put(alarm);
            } else if (stored != null) {
                updated.put(stored);
            }
        }
        // commit writes synchronously, so the next alarms() call already sees the change.
        prefs(context).edit().putString("alarms", updated.toString()).commit();
    }

    /** The daily time that follows now: the original (unsnoozed) "at" plus whole days. */
    static String nextDaily(JSONObject alarm, long now) {
        // snoozedFrom wins over at, so a snoozed alarm keeps its original time of day. Example:
        // base 08:00 local and now 09:10 the same day give 08:00 tomorrow; a base still ahead of
        // now comes back unchanged.
        Instant base = Instant.parse(alarm.optString("snoozedFrom", alarm.optString("at")));
        ZonedDateTime next = base.atZone(ZoneId.systemDefault());
        while (next.toInstant().toEpochMilli() <= now) next = next.plusDays(1);
        return next.toInstant().toString();
    }

    private static void finishRing(Context context, String id) {
        context.getSystemService(NotificationManager.class).cancel(id.hashCode());
        prefs(context).edit().remove("active").commit();
    }

    /**
     * "ESTOY BIEN HOY": closes today's check-in, moves the alarm to the next day and reports it.
     * False for an unknown alarm.
     */
    public static boolean confirm(Context context, String id) {
        JSONObject alarm = find(context, id);
        if (alarm == null) return false;
        try {
            long now = System.currentTimeMillis();
            // The report carries the original time and how many snoozes came before the
            // confirmation.
            JSONObject report = new JSONObject().put("at", alarm.optString("snoozedFrom", alarm.optString("at")))
                    .put("attempt", alarm.optInt("attempt")).put("confirmedAt", Instant.ofEpochMilli(now).toString());
            // A failure here, in nextDaily, comes before save, so the stored alarm stays unchanged
            // and false is returned.
            alarm.put("at", nextDaily(alarm, now)).put("attempt", 0).remove("snoozedFrom");
            save(context, alarm);
            finishRing(context, id);
            schedule(context, alarm);
            // The token is read on the caller's thread; only the POST runs on the executor, and
            // its answer is not read.
            String token = AppServices.sessionToken(context);
            executor.execute(() -> AppServices.request("POST", "/api/easy-alarms/" + Uri.encode(id) + "/confirm",
                    token, report));
            return true;
        } catch (Exception unusable) {
            return false;
        }
    }

    /**
     * "Recuérdamelo en 30 minutos": rings again 30 minutes from now. Refused (false) from the
     * second attempt on, or for an unknown alarm.
     */
    public static boolean snooze(Context context, String id) {
        JSONObject alarm = find(context, id);
        // attempt 0 becomes 1, 1 becomes 2, and at 2 the snooze is refused, so one ring allows at
        // most two snoozes.
        if (alarm == null || alarm.optInt("attempt") >= 2) return false;
        try {
            // Only the first snooze records the original time, so later snoozes cannot overwrite
            // it.
            if (!alarm.has("snoozedFrom")) alarm.put("snoozedFrom", alarm.getString("at"));
            alarm.put("attempt", alarm.optInt("attempt") + 1)
                    .put("at", Instant.ofEpochMilli(System.currentTimeMillis() + SNOOZE_MS).toString());
            save(context, alarm);
            finishRing(context, id);
            schedule(context, alarm);
            return true;
        } catch (JSONException unusable) {
            return false;
        }
    }

    /**
     * Takes the alarm list from the server when it answers (keeping local snoozes of the same
     * ring), moves rings more than 10 minutes past to their next day, and sets every system alarm.
     */
    public static void sync(Context context) {
        // A network failure gives status 0, so isSuccess is false and the stored list is kept.
        JSONObject answer = AppServices.request("GET", "/api/easy-alarms", AppServices.sessionToken(context), null);
        JSONObject body = answer.optJSONObject("body");
        if (AppServices.isSuccess(answer) && body != null && body.optJSONArray("alarms") != null) {
            JSONArray incoming = body.optJSONArray("alarms");
            JSONArray merged = new JSONArray();
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject remote = incoming.optJSONObject(i);
                // Entries that are not objects or have an id outside the pattern are left out;
                // local alarms the server no longer lists are dropped from the stored list too.
                if (remote == null || !remote.optString("id").matches("[a-zA-Z0-9_-]{1,80}")) continue;
                JSONObject local = find(context, remote.optString("id"));
                String remoteAt = remote.optString("at");
                // Example: local at 08:30 with snoozedFrom 08:00 and remote at 08:00 are the same
                // ring, so the local snooze is kept; a remote at 09:00 replaces it.
                boolean sameRing = local != null && (remoteAt.equals(local.optString("at"))
                        || remoteAt.equals(local.optString("snoozedFrom")));
                merged.put(sameRing ? local : remote);
            }
            prefs(context).edit().putString("alarms", merged.toString())
                    .putBoolean("enabled", body.optBoolean("enabled", true)).commit();
        }
        JSONArray list = alarms(context);
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject alarm = list.optJSONObject(i);
            if (alarm == null) continue;
            try {
                // Example: with at 08:00, now 08:05 keeps the ring and sets it (a past trigger
                // fires at once); now 08:15 moves it to 08:00 the next day with attempts reset.
                if (now - parseTime(alarm.getString("at")) > 10 * 60_000L) {
                    alarm.put("at", nextDaily(alarm, now)).put("attempt", 0).remove("snoozedFrom");
                    save(context, alarm);
                }
            } catch (Exception badTime) {
                // An alarm without a readable time is left as it is and not set: one set for it
                // before is cancelled.
                cancel(context, alarm.optString("id"));
                continue;
            }
            if (isEnabled(context)) schedule(context, alarm); else cancel(context, alarm.optString("id"));
        }
        // The job repeats the sync twice a day while the network is there.
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Only added when no job with this id is pending, so repeated syncs do not restart its
        // period; setPersisted(false) means it does not survive a reboot.
        if (jobs != null && jobs.getPendingJob(SYNC_JOB_ID) == null) {
            jobs.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, EasyAlarmSyncJob.class))
                    .setPeriodic(12 * 60 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .build());
        }
    }
}
