/*
 * Runs the foreground "find my phone" service. Each start loads the saved request and stops the
 * feature if it is missing, disabled or invalid. Otherwise it goes foreground with an ongoing
 * notification, subscribes to gps and network updates delivered on its own HandlerThread, posts
 * lostDeviceCheck, and registers a battery receiver. Each fix that passes accuracy, age and
 * 30-second throttle checks becomes a JSON body uploaded by a runnable on the same handler. A
 * CHECK action also requests a one-shot fix, reusing the running setup when the request id
 * matches.
 */
package com.ixteren.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import callbacks.LocationConsumer;

import core.AppServices;
import core.CancelTask;
import core.LostDeviceRequest;
import core.LostDeviceStore;
import core.RefreshTask;
import core.ServiceExecutor;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

import jobs.LocationUploadRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import platform.BatteryReceiver;

public final class LostDeviceLocationService extends Service implements LocationListener {
    /**
     * Static and volatile so other components can read it. It becomes true only after
     * startForeground succeeds and is cleared in onDestroy.
     */
    public static volatile boolean isRunning;
    public LocationManager locationManager;
    /**
     * Started in the constructor so its looper exists for location callbacks and every handler
     * task.
     */
    public final HandlerThread locationThread =
            new HandlerThread("VobixLostDevice");
    private Handler handler;
    /**
     * Volatile because it is written on the main thread and read on the location thread.
     */
    public volatile LostDeviceRequest activeRequest;
    /**
     * Compared with elapsedRealtime in onLocationChanged. The reset value -30000 makes the next
     * fix pass the 30-second gate immediately.
     */
    public volatile long lastFixTime;
    public CancellationSignal cancellationSignal;
    public boolean receiverRegistered;
    public final BatteryReceiver batteryReceiver = new BatteryReceiver(this, 2);
    public final RefreshTask lostDeviceCheck = new RefreshTask(4, this);

    public LostDeviceLocationService() {
        locationThread.start();
    }

    /**
     * Synchronized because both the main thread and the location thread call it.
     */
    public final synchronized Handler getHandler() {
        // Se crea en el primer uso, sobre el hilo de localización.
        if (handler == null) handler = new Handler(locationThread.getLooper());
        return handler;
    }

    public final Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("vobix_url", "/find-device-setup.html");
        // The request codes differ so the open and stop pending intents do not replace each other.
        PendingIntent content = PendingIntent.getActivity(this, 4208, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 4209,
                new Intent(this, LostDeviceLocationService.class).setAction("com.ixteren.mobile.STOP_LOST_DEVICE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vobix_lost_device");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Encontrar mi móvil está activo");
        builder.setContentText("ABRAZO360 actualiza tu ubicación para recuperarlo.");
        builder.setContentIntent(content);
        builder.addAction(0, "Desactivar", stop);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        return builder.build();
    }

    public final void requestSingleFix(LostDeviceRequest request) {
        // Any earlier one-shot request is cancelled, so at most one is in flight.
        if (cancellationSignal != null) cancellationSignal.cancel();
        CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        lastFixTime = -30000L;
        // Primer proveedor activo, en orden de preferencia.
        String provider = null;
        // gps is preferred over network, and a provider that throws counts as disabled.
        for (String candidate : Arrays.asList("gps", "network")) {
            boolean enabled;
            try {
                enabled = locationManager.isProviderEnabled(candidate);
            } catch (Throwable e) {
                enabled = false;
            }
            if (enabled) {
                provider = candidate;
                break;
            }
        }
        if (provider != null) {
            try {
                LocationManagerCompat.getCurrentLocation(locationManager, provider, signal, new ServiceExecutor(this),
                        new LocationConsumer(this, 3, request));
                // Schedules CancelTask for this signal 25 seconds later on the location thread.
                getHandler().postDelayed(new CancelTask(signal, 0), 25000L);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Fetched here because the service context is not attached in the constructor.
        locationManager = getSystemService(LocationManager.class);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // This is the notification's "Desactivar" action.
        if ("com.ixteren.mobile.STOP_LOST_DEVICE".equals(intent != null ? intent.getAction() : null)) {
            AppServices.stopLostDevice(this, "");
            return START_NOT_STICKY;
        }
        LostDeviceRequest request = new LostDeviceStore(this).load();
        if (request == null || !AppServices.isLostDeviceEnabled(this)
                || !AppServices.isRequestValid(this, request)) {
            AppServices.stopLostDevice(this, "");
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        // A CHECK for the same request on a running service only asks for a one-shot fix and skips
        // setup.
        if ("com.ixteren.mobile.CHECK_LOST_DEVICE".equals(action) && isRunning) {
            LostDeviceRequest current = activeRequest;
            if (Objects.equals(current != null ? current.id : null, request.id)) {
                requestSingleFix(request);
                return START_STICKY;
            }
        }

        activeRequest = request;
        lastFixTime = -30000L;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "vobix_lost_device", "Encontrar mi móvil", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Ubicación activada por ti para recuperar este teléfono");
        channel.setShowBadge(false);
        notifications.createNotificationChannel(channel);
        try {
            // If the platform refuses the foreground start, the feature is turned off for this
            // request id.
            startForeground(4208, buildNotification());
        } catch (RuntimeException notAllowed) {
            AppServices.stopLostDevice(this, request.id);
            stopSelf();
            return START_NOT_STICKY;
        }
        isRunning = true;

        try {
            // Earlier registrations are removed first, so restarts do not subscribe twice.
            locationManager.removeUpdates(this);
        } catch (Throwable ignored) {}
        boolean requested = false;
        for (String provider : Arrays.asList("gps", "network")) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            try {
                // Updates arrive at most every 30 seconds with no minimum distance and are
                // delivered on locationThread.
                locationManager.requestLocationUpdates(
                        provider, 30000L, 0,
                        this, locationThread.getLooper());
                requested = true;
            } catch (Throwable ignored) {}
        }
        // If no provider is enabled or every request failed, there is nothing to track, so the
        // service stops.
        if (!requested) {
            AppServices.stopLostDevice(this, request.id);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removing and then posting keeps exactly one lostDeviceCheck queued.
        getHandler().removeCallbacks(lostDeviceCheck);
        getHandler().post(lostDeviceCheck);
        if (!receiverRegistered) {
            // Receptor no exportado.
            ContextCompat.registerReceiver(this, batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        // A CHECK for a new or different request gets its one-shot fix after full setup.
        if ("com.ixteren.mobile.CHECK_LOST_DEVICE".equals(action)) requestSingleFix(request);
        // START_STICKY lets the system recreate the service, which then reloads the request from
        // the store.
        return START_STICKY;
    }


    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onLocationChanged(Location location) {
        LostDeviceRequest request = activeRequest;
        if (request == null) return;
        if (!AppServices.isRequestValid(this, request)) {
            AppServices.stopLostDevice(this, request.id);
            return;
        }
        // Fixes without an accuracy value, or with accuracy outside 0 to 10000, are skipped.
        if (!location.hasAccuracy() || location.getAccuracy() < 0
                || location.getAccuracy() > 10000) return;
        // A fix taken 150 s ago has an age of 150e9 ns, which exceeds 120e9, so it is dropped.
        long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // Descarta muestras de más de dos minutos o con reloj inconsistente.
        if (ageNanos < 0 || ageNanos > 120_000_000_000L) return;
        // With lastFixTime at 100000 ms and now at 120000 ms, the 20000 ms gap is under 30000, so
        // the fix is skipped.
        if (SystemClock.elapsedRealtime() - lastFixTime < 30000L) return;
        try {
            JSONObject body = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lon", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("at", Instant.ofEpochMilli(location.getTime()).toString());
            // Values outside 0 to 100 are treated as unavailable and omitted from the body.
            int battery = getSystemService(BatteryManager.class)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (battery >= 0 && battery <= 100) body.put("batteryPercent", battery);
            // The upload is queued behind the current callback on the same location thread.
            getHandler().post(new LocationUploadRunnable(this, request, body, 14));
        } catch (JSONException e) {
            // A JSON failure, such as a non-finite coordinate, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override public final void onDestroy() {
        isRunning = false;
        activeRequest = null;
        if (cancellationSignal != null) cancellationSignal.cancel();
        cancellationSignal = null;
        if (receiverRegistered) try { unregisterReceiver(batteryReceiver); } catch (Throwable ignored) {}
        receiverRegistered = false;
        // Clears every queued check, cancel and upload before the thread stops.
        getHandler().removeCallbacksAndMessages(null);
        try { locationManager.removeUpdates(this); } catch (Throwable ignored) {}
        // quitSafely lets messages already due run, then ends the location looper.
        locationThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override public final void onProviderDisabled(String provider) {}

    @SuppressWarnings("deprecation")
    @Override public final void onStatusChanged(String provider, int statusCode, Bundle extras) {}

}
