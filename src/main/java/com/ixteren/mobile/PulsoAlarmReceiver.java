/*
 * Handles three broadcast actions: CARE_PROBE hands a ContextTask to the shared PulsoStore
 * executor, PAUSE calls PulsoStore.pause, and RING may show a reminder notification. A RING intent
 * names its reminder by the last path segment of its data URI. It shows a notification only when
 * that reminder exists, the store is enabled, PulsoStore.running is set, the hour is inside the
 * window and the reminder's time has passed. Any throwable is rethrown unchanged.
 */
package com.ixteren.mobile;

import care.ContextTask;
import care.PulsoStore;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PulsoAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            if (Intrinsics.areEqual(intent.getAction(), "CARE_PROBE")) {
                // The probe runs on the store's executor rather than the broadcast thread, and
                // onReceive returns at once.
                PulsoStore.executor.execute(new ContextTask(context, 0));
                return;
            }
            if (Intrinsics.areEqual(intent.getAction(), "PAUSE")) {
                PulsoStore.INSTANCE.pause(context);
                return;
            }
            if (Intrinsics.areEqual(intent.getAction(), "RING")) {
                Uri data = intent.getData();
                String reminderId = data != null ? data.getLastPathSegment() : null;
                if (reminderId == null) {
                    reminderId = "";
                }
                JSONObject reminder = PulsoStore.findReminder(context, reminderId);
                // PulsoService sets PulsoStore.running true in onCreate and false in onDestroy, so
                // a reminder that rings while that service is not running is dropped.
                if (reminder == null || !PulsoStore.isEnabled(context) || !PulsoStore.running) {
                    return;
                }
                // The hour uses the configuration's timeZone, not the device zone. For example,
                // 21:59 there gives 21 and rings, while 22:00 gives 22 and is skipped.
                int hour = Instant.now().atZone(ZoneId.of(PulsoStore.loadState(context).getJSONObject("configuration").getString("timeZone"))).getHour();
                // Reminders only ring between 08:00 and 22:00 in the configured time zone
                if (8 <= hour && hour < 22) {
                    long now = System.currentTimeMillis();
                    String at = reminder.getString("at");
                    Intrinsics.checkNotNullExpressionValue(at, "getString(...)");
                    // An alarm delivered before the reminder's at time does nothing.
                    if (now < PulsoStore.parseMillis(at)) {
                        return;
                    }
                    PulsoStore.createChannels(context);
                    Notification notification = new Notification.Builder(context, "abrazo-pulso-reminder-v1").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("¿ESTÁS BIEN?").setContentText("Toca para abrir ESTOY BIEN HOY").setCategory("reminder").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(PulsoStore.openIntent(context, reminderId)).setAutoCancel(true).build();
                    Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                    // Earlier reminder notifications are cancelled first, with the same
                    // id.hashCode() scheme as the notify call below, so only the newest one stays
                    // shown.
                    for (String id : PulsoStore.notifiedIds(context)) {
                        context.getSystemService(NotificationManager.class).cancel(id.hashCode());
                    }
                    context.getSystemService(NotificationManager.class).notify(reminderId.hashCode(), notification);
                    SharedPreferences.Editor editor = PulsoStore.prefs(context).edit();
                    Set notified = PulsoStore.notifiedIds(context);
                    // The stored list is rebuilt as an insertion-ordered set, so ringing the same
                    // id twice does not duplicate it, and it is saved synchronously with commit.
                    LinkedHashSet<String> ids = new LinkedHashSet<>(MapsKt.mapCapacity(notified.size() + 1));
                    ids.addAll(notified);
                    ids.add(reminderId);
                    List idList = CollectionsKt.toList(ids);
                    editor.putString("notified", new JSONArray(idList).toString()).commit();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping it. The unchecked generic
     * cast escapes Java's checked-exception rule, and the return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
