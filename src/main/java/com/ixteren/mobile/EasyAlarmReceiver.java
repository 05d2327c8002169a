/*
 * Handles alarm broadcasts. Any action other than "RING" starts an asynchronous resync through
 * goAsync on the shared alarm executor. "RING" takes the alarm id from the last path segment of
 * the intent data and ignores the alarm if it is unknown, alarms are disabled, or it is over ten
 * minutes late. Otherwise it saves the alarm as active and posts an ongoing, insistent full-screen
 * notification that opens the alarm screen.
 */
package com.ixteren.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import core.EasyAlarms;

import jobs.AlarmSyncRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public final class EasyAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"RING".equals(intent.getAction())) {
            // goAsync keeps the broadcast alive after onReceive returns; the runnable receives the
            // pending result.
            PendingResult pending = goAsync();
            EasyAlarms.executor.execute(new AlarmSyncRunnable(context, 18, pending));
            return;
        }
        Uri data = intent.getData();
        String alarmId = data != null ? data.getLastPathSegment() : null;
        if (alarmId == null) alarmId = "";
        JSONObject alarm = EasyAlarms.find(context, alarmId);
        if (alarm == null || !EasyAlarms.isEnabled(context)) return;
        long at;
        try { at = EasyAlarms.parseTime(alarm.getString("at")); }
        catch (JSONException invalid) { throw new RuntimeException(invalid); }
        // An alarm due at t and delivered at t plus 11 minutes is 11 minutes late, more than 10,
        // so it is dropped silently.
        if (System.currentTimeMillis() - at > 10 * 60_000L) return;
        // Persistir la alarma activa antes de mostrarla.
        context.getSharedPreferences("easy-alarms-v1", Context.MODE_PRIVATE)
                .edit()
                .putString("active", alarm.toString())
                .commit();

        EasyAlarms.createChannel(context);
        PendingIntent open = EasyAlarms.openIntent(context, alarm);
        Notification notification = new Notification.Builder(context, "abrazo-easy-alarm-v1")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("¿Estás bien hoy?")
                .setContentText("Pulsa ESTOY BIEN HOY")
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        // FLAG_INSISTENT repeats the alert sound until the notification is handled.
        notification.flags |= Notification.FLAG_INSISTENT;
        // The notification id is the alarm id's hash, so re-ringing the same alarm replaces its
        // own notification.
        context.getSystemService(NotificationManager.class)
                .notify(alarmId.hashCode(), notification);
    }
}
