/*
 * Holds an already posted incoming-call notification, id 7811, as this service's foreground
 * notification while CallNotifier reports the call as active. onStartCommand validates the call id
 * and expiry, finds the notification among the active ones, and softens its alert flags before
 * going foreground with it. It then schedules timeoutRunnable for the expiry time and shows the
 * native alert. activeCallId and expiresAt record the call currently held, so a start for a stale
 * call does not stop a live one.
 */
package com.ixteren.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.actions.CallNotifier;

import jobs.TimeoutRunnable;

import platform.ForegroundStarter;

public final class BluetoothRingService extends Service {
    /**
     * This must equal the id the notification was posted under, or the lookup below finds nothing
     * and the service stops.
     */
    private static final int NOTIFICATION_ID = 7811;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TimeoutRunnable timeoutRunnable = new TimeoutRunnable(13, this);
    /**
     * Set only after going foreground succeeds; onDestroy relies on it.
     */
    public boolean isForeground;
    public String activeCallId = "";
    public long expiresAt;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String callId = intent != null ? intent.getStringExtra("call_id") : null;
        if (callId == null) callId = "";
        long until = intent != null ? intent.getLongExtra("expires", 0) : 0;
        if (!CallNotifier.instance.isActiveCall(this, callId, until)) {
            // An inactive call's start is ignored while the held call is still active, so the
            // running service keeps going.
            if (CallNotifier.instance.isActiveCall(this, activeCallId, expiresAt)) return START_NOT_STICKY;
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Notification retained = null;
        // The existing notification is reused rather than rebuilt; if it was dismissed, there is
        // nothing to hold.
        for (StatusBarNotification active : getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (active.getId() == NOTIFICATION_ID) {
                retained = active.getNotification();
                break;
            }
        }
        if (retained == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            // La notificación retenida deja de insistir y solo avisa una vez.
            retained.flags = (retained.flags & ~Notification.FLAG_INSISTENT)
                    | Notification.FLAG_ONLY_ALERT_ONCE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundStarter.start(this, retained);
            } else {
                startForeground(NOTIFICATION_ID, retained);
            }
            isForeground = true;
            activeCallId = callId;
            expiresAt = until;
        } catch (RuntimeException race) {
            // No se pudo pasar a primer plano.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            handler.removeCallbacks(timeoutRunnable);
            // If expiry is 5000 ms ahead, the delay is 5000. If the call has already expired, the
            // delay is negative and clamps to 1 ms, so the timeout fires almost at once.
            long delay = until - System.currentTimeMillis();
            handler.postDelayed(timeoutRunnable, Math.max(1, delay));
            CallNotifier.instance.showNativeAlert(this, callId, until);
        } catch (RuntimeException race) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        // DETACH leaves the notification visible after the service stops.
        if (isForeground) stopForeground(STOP_FOREGROUND_DETACH);
        super.onDestroy();
    }

}
