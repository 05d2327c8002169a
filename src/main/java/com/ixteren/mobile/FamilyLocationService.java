/*
 * Runs a foreground service that shares this device's location for a limited time. onStartCommand
 * reads share_id, token and expires_at, validates them, shows an ongoing notification, registers
 * GPS and network listeners on a private HandlerThread and posts pollRunnable there. Location
 * callbacks arrive on that thread and are filtered by expiry, accuracy, age and a rate limit;
 * accepted fixes are posted to the same handler as DispatchRunnable tasks. The
 * STOP_FAMILY_LOCATION action, expiry, a bad start intent or missing location permission each end
 * the service through stopSelf.
 */
package com.ixteren.mobile;

import app.task.DispatchRunnable;

import app.actions.RouteUpdateTask;
import app.actions.ConfirmAddAction;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import util.DeviceInfo;

public final class FamilyLocationService extends Service implements LocationListener {
    public static final int SERVICE_ID;
    public LocationManager locationManager;
    /**
     * Epoch milliseconds from the expires_at extra; 0 when missing, which fails the start check.
     */
    public long expiresAt;
    /**
     * Wall-clock time of the last accepted fix; 0 lets the first fix through at once.
     */
    public long lastSentAt;
    /**
     * Copy of the last accepted fix, used only to measure distance moved.
     */
    public Location lastLocation;
    public String shareId = "";
    public String token = "";
    /**
     * Started in the constructor; its looper receives both location callbacks and the handler's
     * tasks, so that work runs on this one thread.
     */
    public final HandlerThread handlerThread;
    /**
     * Created on first getValue, which can be the call in onDestroy if nothing used it before.
     */
    public final Lazy<Handler> handlerProvider;
    public final RouteUpdateTask pollRunnable;

    public FamilyLocationService() {
        HandlerThread handlerThread = new HandlerThread("VobixFamilyLocation");
        handlerThread.start();
        this.handlerThread = handlerThread;
        this.handlerProvider = LazyKt.lazy(new ConfirmAddAction(this, 0));
        this.pollRunnable = new RouteUpdateTask(1, this);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager notifications = getSystemService(NotificationManager.class);

        // Low importance, so the ongoing notification makes no sound.
        NotificationChannel channel = new NotificationChannel("vobix_family_location", "Seguimiento familiar", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Mantiene una ubicación que tú has decidido compartir.");
        channel.setShowBadge(false);
        notifications.createNotificationChannel(channel);
        this.locationManager = getSystemService(LocationManager.class);
    }

    @Override
    public final void onDestroy() {
        // Pending posts, including pollRunnable and queued sends, are dropped before the thread
        // quits.
        this.handlerProvider.getValue().removeCallbacksAndMessages(null);
        try {
            LocationManager locationManager = this.locationManager;
            if (locationManager != null) {
                // Removal failures are ignored so the thread is still stopped and the superclass
                // still runs.
                locationManager.removeUpdates(this);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("manager");
                throw null;
            }
        } catch (Throwable unused) {
        }
        this.handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public final void onLocationChanged(Location location) {
        float distance;
        Intrinsics.checkNotNullParameter(location, "location");
        long receivedAt = System.currentTimeMillis();
        // Expiry is checked on every callback, so sharing stops at the first fix after expires_at.
        if (receivedAt >= this.expiresAt) {
            stopSelf();
        } else if (!location.hasAccuracy() || location.getAccuracy() > 5000.0f) {
            // Fix too imprecise; ignore it.
        } else {
            // Fixes older than 120 s by the elapsed-realtime clock, or stamped in the future, are
            // dropped; a fix taken 130 s ago is skipped.
            long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            if (ageNanos < 0 || ageNanos > 120000000000L) {
                return;
            }
            long now = System.currentTimeMillis();
            Location previous = this.lastLocation;
            if (previous != null) {
                distance = previous.distanceTo(location);
            } else {
                // With no previous fix the distance counts as infinite, so the first fix is
                // treated as movement.
                distance = Float.MAX_VALUE;
            }
            // Send more often while moving.
            long minInterval = ((location.hasSpeed() && location.getSpeed() >= 1.0f) || distance >= 20.0f) ? 15000L : 120000L;
            // Example: at 0.5 m/s and 8 m from the last sent fix the limit is 120000 ms, so a fix
            // 60 s after the last send is dropped; 25 m moved lowers it to 15000 ms and the same
            // fix is sent.
            if (now - this.lastSentAt >= minInterval) {
                this.lastSentAt = now;
                // Only accepted fixes update lastSentAt and lastLocation, so distance is measured
                // from the last sent position, not from every fix received.
                this.lastLocation = new Location(location);
                // The send is queued on the handler thread, which is also the thread delivering
                // this callback, so it runs after this method returns.
                this.handlerProvider.getValue().post(new DispatchRunnable(this, 13, location));
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Provider on/off changes need no action; only the parameter is checked.
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String tokenExtra;
        String shareIdExtra;
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.ixteren.mobile.STOP_FAMILY_LOCATION")) {
            // Share id and token are copied before stopping so the stop task gets the values of
            // the share being ended; it runs on its own thread because the handler thread quits in
            // onDestroy.
            String stoppedShareId = this.shareId;
            String stoppedToken = this.token;
            try {
                LocationManager locationManager = this.locationManager;
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("manager");
                    throw null;
                }
            } catch (Throwable unused) {
            }
            new Thread(new DispatchRunnable(stoppedShareId, 14, stoppedToken)).start();
            stopSelf();
            // A stopped service is not restarted.
            return START_NOT_STICKY;
        }
        if (intent != null) {
            shareIdExtra = intent.getStringExtra("share_id");
        } else {
            shareIdExtra = null;
        }
        // Missing extras become empty strings and a missing expiry becomes 0, so a null intent
        // fails the checks below.
        if (shareIdExtra == null) {
            shareIdExtra = "";
        }
        this.shareId = shareIdExtra;
        if (intent != null) {
            tokenExtra = intent.getStringExtra("token");
        } else {
            tokenExtra = null;
        }
        if (tokenExtra == null) {
            tokenExtra = "";
        }
        this.token = tokenExtra;
        this.expiresAt = intent != null ? intent.getLongExtra("expires_at", 0L) : 0L;
        if (!DeviceInfo.isPresent(this.shareId)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The token must have 32 to 256 characters and the expiry must still lie ahead; e.g. a
        // 40-character token with expires_at one hour ahead passes.
        if (32 <= this.token.length() && this.token.length() < 257 && this.expiresAt > System.currentTimeMillis()) {
            // Reset so the first fix of this share is sent without waiting for the rate limit, and
            // earlier listener registrations are removed so each start begins from a fresh
            // registration.
            this.lastSentAt = 0L;
            this.lastLocation = null;
            try {
                LocationManager locationManager = this.locationManager;
                if (locationManager != null) {
                    locationManager.removeUpdates(this);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("manager");
                    throw null;
                }
            } catch (Throwable unused) {
            }
            Intent openIntent = new Intent(this, MainActivity.class);
            // An existing MainActivity is reused.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openIntent.putExtra("vobix_url", "/family-tracking.html");
            // Apps targeting Android 12 and later must state mutability, hence FLAG_IMMUTABLE;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, FamilyLocationService.class).setAction("com.ixteren.mobile.STOP_FAMILY_LOCATION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vobix_family_location");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Ubicación compartida en IxteRen");
            builder.setContentText("Seguimiento activo. Toca para revisar o detener.");
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setSilent(true);
            builder.setContentIntent(contentIntent);
            builder.addAction(0, "Detener", stopIntent);
            // Private visibility hides the notification's content on a secure lock screen.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            Notification notification = builder.build();
            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
            // startForeground runs before the permission check, so even the no-permission path
            // enters the foreground before stopSelf.
            startForeground(4107, notification);
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            if (hasFineLocation || hasCoarseLocation) {
                try {
                    LocationManager locationManager = this.locationManager;
                    if (locationManager != null) {
                        // GPS at most every 15 s or 10 m, network below at 30 s or 20 m; each
                        // request has its own try, so a missing or refused provider does not block
                        // the other.
                        locationManager.requestLocationUpdates("gps", 15000L, 10.0f, this, handlerThread.getLooper());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                } catch (Throwable unused) {
                }
                try {
                    LocationManager locationManager = this.locationManager;
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates("network", 30000L, 20.0f, this, handlerThread.getLooper());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                } catch (Throwable unused) {
                }
            } else {
                stopSelf();
            }
            Handler handler = this.handlerProvider.getValue();
            // Removing first keeps at most one copy of pollRunnable queued when the service is
            // started again.
            handler.removeCallbacks(pollRunnable);
            this.handlerProvider.getValue().post(pollRunnable);
            // After a kill, the last intent comes back with share_id, token and expires_at.
            return START_REDELIVER_INTENT;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    static {
        SERVICE_ID = 0;
    }
}
