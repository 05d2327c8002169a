/*
 * Runs as a foreground service that gathers activity signals and, when the strongFall feature and
 * care are enabled, watches for falls. onCreate registers a broadcast receiver, the step detector,
 * a significant-motion trigger and the accelerometer and gyroscope, then starts the step tick.
 * Step events go to recordSignal, which stores the newest signal time and reschedules the minute
 * tick. Each accelerometer sample is paired with the latest gyroscope reading and fed to
 * detectFall, and a reported fall is written to prefs and care state and dispatched. onDestroy
 * undoes the registrations and clears PulsoStore.running, which the alarm receiver checks.
 */
package com.ixteren.mobile;

import receiver.SignalReceiver;

import care.CareManager;
import care.FallDetector;
import care.FallEvent;
import care.MotionSample;
import care.MotionTriggerListener;
import care.PulsoStore;
import care.PulsoTask;
import care.RefreshTask;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PulsoService extends Service implements SensorEventListener {
    public SensorManager sensorManager;
    /**
     * Read in recordSignal to time the next minute tick; it is not assigned anywhere in this
     * class.
     */
    public long lastRunRealtime;
    /**
     * Guards onDestroy, because unregistering a receiver that was never registered throws.
     */
    public boolean receiverRegistered;
    /**
     * Bound to the main looper, so the posted ticks run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FallDetector fallDetector = new FallDetector();
    /**
     * True only while both the accelerometer and the gyroscope are registered for fall detection.
     */
    public boolean fallSensing = false;
    /**
     * Sensor timestamp of the last gyroscope reading, or 0 when there is none to pair with.
     */
    public long gyroTimestamp = 0;
    /**
     * Latest angular rates in rad/s for x, y and z, replaced as a whole on each gyroscope event.
     */
    public double[] gyroValues = {0.0d, 0.0d, 0.0d};
    public final PulsoTask minuteTick = new PulsoTask(this, 1);
    public final RefreshTask stepsTick = new RefreshTask(5, this);
    public final MotionTriggerListener motionTriggerListener = new MotionTriggerListener(this);
    public final SignalReceiver screenReceiver = new SignalReceiver(this, 4);

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A service that is not configured and enabled stops itself at once and registers nothing.
        if (PulsoStore.isConfigured(this) && PulsoStore.isEnabled(this)) {
            PulsoStore.createChannels(this);
            Notification notification = new Notification.Builder(this, "abrazo-pulso-running-v1").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("PULSO activo · Adultos").setContentText("Puedes pausarlo cuando quieras. No confirma bienestar.").setContentIntent(PulsoStore.openIntent(this, null)).setOngoing(true).addAction(new Notification.Action.Builder(null, "PAUSAR", PendingIntent.getBroadcast(this, 0, new Intent(this, PulsoAlarmReceiver.class).setAction("PAUSE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build()).build();
            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
            try {
                // If the service cannot enter the foreground state, it stops instead of running
                // without its notification.
                startForeground(360510, notification);
            } catch (Exception ignored) {
                stopSelf();
                return;
            }
            PulsoStore.running = true;
            // Records when this coverage period began, in wall-clock milliseconds.
            PulsoStore.prefs(this).edit().putLong("coverageStart", System.currentTimeMillis()).commit();
            this.sensorManager = getSystemService(SensorManager.class);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.USER_PRESENT");
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
            intentFilter.addAction("android.intent.action.TIME_SET");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Not exported, so other apps cannot send these actions to the receiver.
                registerReceiver(this.screenReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.screenReceiver, intentFilter);
            }
            this.receiverRegistered = true;
            // From API 29 the step detector needs ACTIVITY_RECOGNITION. Without it, steps are not
            // collected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED) {
                SensorManager sensorManager = this.sensorManager;
                if (sensorManager == null) {
                    // Throws if getSystemService returned no SensorManager.
                    Intrinsics.throwUninitializedPropertyAccessException("sensors");
                    throw null;
                }
                Sensor stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                if (stepDetector != null) {
                    try {
                        SensorManager registrar = this.sensorManager;
                        if (registrar == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sensors");
                            throw null;
                        }
                        // A registration failure is ignored and steps are then not collected.
                        registrar.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Order matters: updateFallSensors reads sensorManager, which was assigned above, and
            // the step tick is posted only after all sensors are set up.
            armSignificantMotion();
            updateFallSensors();
            this.handler.post(this.stepsTick);
            return;
        }
        stopSelf();
    }

    /**
     * Requests the one-shot significant-motion trigger. Android disables a trigger sensor after it
     * fires, so it has to be requested again to keep watching, and any error leaves it unarmed.
     */
    public final void armSignificantMotion() {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sensors");
            throw null;
        }
        Sensor significantMotion = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (significantMotion != null) {
            try {
                sensorManager.requestTriggerSensor(this.motionTriggerListener, significantMotion);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Passing null removes every pending tick, both the step tick and the minute tick.
        this.handler.removeCallbacksAndMessages(null);
        if (this.receiverRegistered) {
            unregisterReceiver(this.screenReceiver);
        }
        SensorManager sensorManager = this.sensorManager;
        // sensorManager stays null when onCreate stopped early, so there is nothing to release.
        if (sensorManager != null) {
            // Removes this listener from every sensor at once: steps, accelerometer and gyroscope.
            sensorManager.unregisterListener(this);
            SensorManager triggerManager = this.sensorManager;
            if (triggerManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sensors");
                throw null;
            }
            triggerManager.cancelTriggerSensor(this.motionTriggerListener, null);
        }
        PulsoStore store = PulsoStore.INSTANCE;
        // Cleared before the refresh, so reminders arriving from now on are ignored.
        PulsoStore.running = false;
        store.refresh(this, Collections.emptyList());
        CareManager.INSTANCE.onCoverageStopped(this);
        super.onDestroy();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            Intrinsics.checkNotNullParameter(event, "event");
            if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                // Steps are recorded even when fall sensing is off, and the event's sensor time is
                // passed so the signal reflects when the step happened.
                recordSignal("steps", event.timestamp);
                return;
            }
            if (this.fallSensing) {
                if (PulsoStore.isConfigured(this) && CareManager.isCareEnabled(this)) {
                    // Gyroscope: keep the latest reading for the next accelerometer sample
                    if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                        // Only the newest gyroscope reading is kept. An accelerometer sample pairs
                        // with it when the gap is 0 to 100 ms: for example, gyroscope data at 1.00
                        // s and an accelerometer sample at 1.05 s give 50 ms and are fed together.
                        this.gyroTimestamp = event.timestamp;
                        double[] rates = new double[3];
                        for (int i = 0; i < 3; i++) {
                            rates[i] = event.values[i];
                        }
                        this.gyroValues = rates;
                        return;
                    }
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        long gyroAt = this.gyroTimestamp;
                        if (gyroAt != 0L) {
                            long timestamp = event.timestamp;
                            long gap = timestamp - gyroAt;
                            // Only pair with a gyroscope reading that is at most 100 ms older
                            if (0L <= gap && gap < 100000001L) {
                                float[] values = event.values;
                                double[] rates = this.gyroValues;
                                // Accelerometer values are in m/s² and gyroscope values in rad/s,
                                // and detectFall turns them into g and a rotation angle.
                                FallEvent fall = detectFall(this.fallDetector, timestamp, values[0], values[1], values[2], rates[0], rates[1], rates[2]);
                                if (fall != null) {
                                    CareManager care = CareManager.INSTANCE;
                                    // Both flags are checked again at the moment of a fall, so a
                                    // fall found just after the feature was turned off is not
                                    // stored.
                                    if (CareManager.isFeatureEnabled(this, "strongFall") && CareManager.isCareEnabled(this)) {
                                        JSONObject fallJson = new JSONObject().put("id", UUID.randomUUID().toString())
                                                .put("detectedAt", Instant.now().toString()).put("classifier", fall.classifier)
                                                .put("peakG", fall.peakG).put("rotationRadians", fall.rotationRadians)
                                                .put("stillMillis", fall.stillMillis);
                                        PulsoStore.prefs(this).edit().putString("careFall", fallJson.toString()).commit();
                                        // Locks on the CareManager instance so the load, append
                                        // and save of careState cannot interleave with other
                                        // writers that use the same lock.
                                        synchronized (care) {
                                            JSONObject careState = CareManager.loadState(this);
                                            JSONArray events = careState.optJSONArray("events");
                                            if (events == null) {
                                                events = new JSONArray();
                                            }
                                            JSONObject careEvent = new JSONObject().put("id", fallJson.getString("id"))
                                                    .put("kind", "strong_fall")
                                                    .put("detectedAt", fallJson.getString("detectedAt"))
                                                    .put("status", "awaiting_local_prompt")
                                                    .put("voiceEnabled", CareManager.isFeatureEnabled(this, "voice"))
                                                    .put("responseSeconds", 30).put("localCandidate", true);
                                            events.put(careEvent);
                                            careState.put("events", events);
                                            PulsoStore.prefs(this).edit().putString("careState", careState.toString()).commit();
                                            care.dispatch(this, careEvent);
                                        }
                                        PulsoStore.executor.execute(new PulsoTask(this, 0));
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                        // Reached when there is no gyroscope reading or it is older than 100 ms.
                        // Resetting drops any partial detection rather than using stale rotation.
                        this.fallDetector.reset();
                        return;
                    }
                    return;
                }
            }
            // Reached when fall sensing is off, or the app is not configured, or care is disabled.
            // Any partial detection is discarded.
            this.fallDetector.reset();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Feeds one accelerometer/gyroscope pair into the detector; a fall is reported once a
    // free fall followed by an impact is followed by five seconds of stillness.
    private static FallEvent detectFall(FallDetector detector, long timestamp, double ax, double ay, double az, double gx, double gy, double gz) {
        // Timestamps are in nanoseconds. The detector keeps state between calls in lastTimestamp,
        // samples, impactAt, peakG, rotation, stillSince and cooldownUntil, and reset clears a
        // detection in progress.
        List<Double> values = Arrays.asList(ax, ay, az, gx, gy, gz);
        if (timestamp <= 0L) {
            detector.reset();
            return null;
        }
        Iterator valueIterator = values.iterator();
        while (valueIterator.hasNext()) {
            // The negated comparison is false for NaN and for either infinity, so any such value
            // resets the detector.
            if (!(Math.abs(((Number) valueIterator.next()).doubleValue()) <= Double.MAX_VALUE)) {
                detector.reset();
                return null;
            }
        }
        long last = detector.lastTimestamp;
        // Samples must move strictly forward and come within 250 ms of the previous one, except
        // the first after the clock is cleared. A larger gap resets rather than joining two
        // separate bursts.
        if (!(last == 0L || timestamp > last && timestamp - last <= 250000000L)) {
            detector.reset();
            return null;
        }
        // Seconds since the previous sample, used to turn the rotation rate into an angle; it is 0
        // for the first sample.
        double elapsedSeconds = last == 0L ? 0.0 : (timestamp - last) / 1E09;
        detector.lastTimestamp = timestamp;
        // Converts to g with standard gravity: for example, (0, 0, 9.80665) m/s² gives 1.0 g.
        double magnitude = Math.sqrt(az * az + (ay * ay + ax * ax)) / 9.80665;
        double rotationRate = Math.sqrt(gz * gz + (gy * gy + gx * gx));
        // Readings above 30 g or 50 rad/s are treated as implausible and abort the detection.
        if (magnitude > 30.0 || rotationRate > 50.0) {
            detector.reset();
            return null;
        }
        // During the 60 s after a reported fall, samples only advance lastTimestamp and are
        // neither stored nor analysed.
        if (timestamp < detector.cooldownUntil) {
            return null;
        }
        ArrayDeque<MotionSample> samples = detector.samples;
        // Stores the angle turned since the previous sample: for example, 2 rad/s over 0.04 s
        // gives 0.08 rad.
        samples.addLast(new MotionSample(timestamp, magnitude, rotationRate * elapsedSeconds));
        // Keep only the last 1.5 s of samples
        while (!samples.isEmpty()) {
            if (timestamp - samples.getFirst().timestamp <= 1500000000L) {
                break;
            }
            samples.removeFirst();
        }
        // Phase one looks for an impact. It needs history of at least 500 ms, at least two earlier
        // samples below 0.65 g (free fall), a current reading of 3 g or more, and at least 0.45
        // rad of rotation summed over the earlier samples in the 1.5 s window.
        if (detector.impactAt == 0L) {
            ArrayList<MotionSample> earlier = new ArrayList<>();
            Iterator sampleIterator = samples.iterator();
            while (sampleIterator.hasNext()) {
                MotionSample sample = (MotionSample) sampleIterator.next();
                if (sample.timestamp < timestamp) {
                    earlier.add(sample);
                }
            }
            // The history must reach back at least 500 ms: measured from its oldest sample.
            boolean spansWindow = !earlier.isEmpty()
                    && timestamp - CollectionsKt.first(earlier).timestamp >= 500000000L;
            int lowCount = 0;
            for (int i = 0; i < earlier.size(); i++) {
                if (earlier.get(i).magnitude < 0.65) {
                    lowCount++;
                }
            }
            boolean freeFall = lowCount >= 2;
            double rotation = 0.0;
            for (int i = 0; i < earlier.size(); i++) {
                rotation += earlier.get(i).rotation;
            }
            if (spansWindow && freeFall && magnitude >= 3.0 && rotation >= 0.45) {
                detector.impactAt = timestamp;
                detector.peakG = magnitude;
                detector.rotation = rotation;
                detector.stillSince = 0L;
            }
            return null;
        }
        // After the impact, peakG keeps the largest reading seen until the event ends.
        detector.peakG = Math.max(detector.peakG, magnitude);
        long sinceImpact = timestamp - detector.impactAt;
        // If stillness does not complete within 12 s of the impact, the candidate is dropped.
        if (sinceImpact > 12000000000L) {
            detector.reset();
            return null;
        }
        // The first second after the impact is ignored, so the aftermath of the impact does not
        // count as lying still.
        if (sinceImpact < 1000000000L) {
            return null;
        }
        // Still means within 0.15 g of 1 g and no more than 0.25 rad/s. Any sample outside these
        // limits restarts the stillness timer.
        if (Math.abs(magnitude - 1.0) <= 0.15 && rotationRate <= 0.25) {
            if (detector.stillSince == 0L) {
                detector.stillSince = timestamp;
            }
            long still = timestamp - detector.stillSince;
            // Example: an impact at 10.0 s and stillness from 11.2 s report a fall at 16.2 s, with
            // stillMillis 5000 and a cooldown until 76.2 s.
            if (still >= 5000000000L) {
                FallEvent fall = new FallEvent(detector.impactAt, timestamp, detector.peakG, detector.rotation,
                        still / 1000000);
                detector.reset();
                // lastTimestamp is set again after reset, so the next sample's gap check and the
                // cooldown continue from this one.
                detector.lastTimestamp = timestamp;
                detector.cooldownUntil = timestamp + 60000000000L;
                return fall;
            }
            return null;
        }
        detector.stillSince = 0L;
        return null;
    }

    /**
     * eventNanos is a sensor timestamp on the elapsedRealtimeNanos clock, or null to use the
     * current time. Only unlock, movement, steps and charging are stored, and only when newer than
     * the saved signalTime, so a late or repeated event cannot move the signal back.
     */
    public final void recordSignal(String kind, Long eventNanos) {
        try {
            long signalTime = System.currentTimeMillis();
            if (eventNanos != null) {
                long age = SystemClock.elapsedRealtimeNanos() - eventNanos;
                // Backdates the wall-clock time by the event's age: for example, an age of
                // 2,000,000,000 ns subtracts 2000 ms. A negative age counts as 0.
                signalTime -= (age < 0L ? 0L : age) / 1000000;
            }
            PulsoStore store = PulsoStore.INSTANCE;
            // Locks on the PulsoStore instance so the compare with the saved signalTime and the
            // write cannot race with another caller that uses the same lock.
            synchronized (store) {
                if (PulsoStore.isConfigured(this) && SetsKt.setOf("unlock", "movement", "steps", "charging").contains(kind)
                        && signalTime > PulsoStore.prefs(this).getLong("signalTime", 0L)) {
                    store.refresh(this, Collections.emptyList());
                    CareManager.INSTANCE.onActivity(this);
                    PulsoStore.prefs(this).edit()
                            .putString("signal",
                                    new JSONObject().put("kind", kind)
                                            .put("at", Instant.ofEpochMilli(signalTime).toString()).toString())
                            .putLong("signalTime", signalTime).putBoolean("dirty", true).commit();
                }
            }
            // The minute tick is rescheduled even when the signal was rejected. It runs 60 s after
            // lastRunRealtime: for example, a run 45 s ago gives a 15,000 ms delay, and a run more
            // than 60 s ago gives 0.
            this.handler.removeCallbacks(this.minuteTick);
            long delay = 60000 - (SystemClock.elapsedRealtime() - this.lastRunRealtime);
            this.handler.postDelayed(this.minuteTick, delay >= 0L ? delay : 0L);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Brings the fall sensors in line with the strongFall and care flags. It registers both
     * sensors when they are needed but off, and unregisters both when they are on but no longer
     * needed. Both sensors must exist.
     */
    public final void updateFallSensors() {
        SensorManager sensorManager = this.sensorManager;
        if (sensorManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sensors");
            throw null;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorManager gyroLookup = this.sensorManager;
        if (gyroLookup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sensors");
            throw null;
        }
        Sensor gyroscope = gyroLookup.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        boolean shouldSense = CareManager.isFeatureEnabled(this, "strongFall") && CareManager.isCareEnabled(this) && accelerometer != null && gyroscope != null;
        if (shouldSense && !this.fallSensing) {
            SensorManager accelRegistrar = this.sensorManager;
            if (accelRegistrar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sensors");
                throw null;
            }
            // 40,000 µs asks for about 25 samples per second, which keeps the sample gaps well
            // inside detectFall's 250 ms limit.
            boolean accelRegistered = accelRegistrar.registerListener(this, accelerometer, 40000);
            SensorManager gyroRegistrar = this.sensorManager;
            if (gyroRegistrar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sensors");
                throw null;
            }
            boolean gyroRegistered = gyroRegistrar.registerListener(this, gyroscope, 40000);
            boolean registered = accelRegistered && gyroRegistered;
            this.fallSensing = registered;
            if (registered) {
                return;
            }
            // If either registration failed, both are released, so sensing is never left half on.
            SensorManager accelRollback = this.sensorManager;
            if (accelRollback == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sensors");
                throw null;
            }
            accelRollback.unregisterListener(this, accelerometer);
            SensorManager gyroRollback = this.sensorManager;
            if (gyroRollback != null) {
                gyroRollback.unregisterListener(this, gyroscope);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sensors");
                throw null;
            }
        }
        // Nothing changes when sensing is already needed and on, or not needed and off.
        if (shouldSense || !this.fallSensing) {
            return;
        }
        SensorManager accelRelease = this.sensorManager;
        if (accelRelease == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sensors");
            throw null;
        }
        accelRelease.unregisterListener(this, accelerometer);
        SensorManager gyroRelease = this.sensorManager;
        if (gyroRelease == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sensors");
            throw null;
        }
        gyroRelease.unregisterListener(this, gyroscope);
        this.fallSensing = false;
        this.fallDetector.reset();
        // Clearing the gyroscope time stops an old reading from being paired once sensing
        // restarts.
        this.gyroTimestamp = 0L;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
