/*
 * Robolectric tests of PULSO and care. They feed synthetic accelerometer and gyroscope samples to
 * detect a fall, check that a reminder rings only within allowed local hours, check that a care
 * probe stores server state and sets a reminder alarm, and limit how often the page's face check
 * runs. Before each test the static PulsoStore.running flag is reset, and a fake accelerometer and
 * gyroscope are registered. The sample helper moves a virtual sensor clock forward, so each run of
 * samples stands for a known span of time.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import app.actions.WebAppBridge;

import org.robolectric.RuntimeEnvironment;

import care.PulsoStore;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PulsoCareTest {
    private Application app;
    private AppHostStub server;
    private Sensor accel;
    private Sensor gyro;
    private ShadowSensorManager sensors;
    /**
     * Sensor time is in nanoseconds, starting at 1 s. Each sample adds 40 ms, which gives 25
     * samples per second.
     */
    private long t = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static flag is cleared so that the later assertTrue reflects the service created in
        // this test.
        PulsoStore.running = false;
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are registered before any service is created in the test.
        sensors.addSensor(accel);
        sensors.addSensor(gyro);
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Configures PULSO and care as the probe stores them. */
    private void configure(String timeZone, JSONArray reminders) throws Exception {
        // The state JSON has the shape {configuration:{enabled,timeZone},reminders:[...]}, and
        // careState enables the strongFall feature. commit writes synchronously, so the data is in
        // place before the next step runs.
        PulsoStore.prefs(app).edit()
                .putString("state", new JSONObject().put("configuration",
                        new JSONObject().put("enabled", true).put("timeZone", timeZone))
                        .put("reminders", reminders).toString())
                .putString("careState", new JSONObject().put("enabled", true)
                        .put("features", new JSONObject().put("strongFall", true)).toString())
                .commit();
    }

    private void sample(double g, double rad) {
        // Each sample sends a gyro event and then an accelerometer event with the same timestamp.
        // The rate is on the x axis in rad/s, and g is converted to m/s² using 9.80665.
        t += 40_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(t)
                .setValues(new float[]{(float) rad, 0f, 0f}).build(), gyro);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(t)
                .setValues(new float[]{0f, 0f, (float) (g * 9.80665)}).build(), accel);
    }

    /** 0.6 s upright, 0.32 s of free fall while turning, a 4 g impact, then 7 s lying still. */
    private void fall() {
        for (int i = 0; i < 15; i++) sample(1.0, 0.0);
        // The free-fall samples read 0.2 g while turning at 3 rad/s, followed by a single 4 g
        // sample.
        for (int i = 0; i < 8; i++) sample(0.2, 3.0);
        sample(4.0, 3.0);
        for (int i = 0; i < 175; i++) sample(1.0, 0.0);
    }

    private int storedFalls() throws Exception {
        // Stored falls are counted from careState.events; if that array is missing, the count is
        // 0.
        JSONArray events = new JSONObject(PulsoStore.prefs(app).getString("careState", "{}")).optJSONArray("events");
        return events == null ? 0 : events.length();
    }

    @Test
    public void pulsoRunsInForegroundDetectsOneFallRecordsUnlockAndPauses() throws Exception {
        server = new AppHostStub(AppHostStub.family());
        AppHostStub.signIn(AppHostStub.SESSION);
        configure("UTC", new JSONArray());
        // The service is only created, not started with a command, and it is already in the
        // foreground.
        PulsoService service = Robolectric.buildService(PulsoService.class).create().get();
        assertEquals(360510, shadowOf(service).getLastForegroundNotificationId());
        // Android 14 lets it run in the foreground only with the health type in the manifest.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, PulsoService.class), 0).getForegroundServiceType());
        assertTrue(PulsoStore.running);

        // Ordinary movement: walking-like swings with no free fall.
        for (int i = 0; i < 200; i++) sample(i % 2 == 0 ? 1.4 : 0.8, 0.5);
        assertEquals(0, storedFalls());

        fall();
        assertEquals(1, storedFalls());
        // Besides the event list, a separate careFall entry is written.
        assertNotNull(PulsoStore.prefs(app).getString("careFall", null));
        JSONObject sent = server.await("/api/care/events", 1).get(0);
        assertEquals(200, sent.getInt("status"));
        assertEquals("strong_fall", sent.getJSONObject("body").getString("kind"));

        // A second fall inside the 60 s cooldown is not reported.
        fall();
        assertEquals(1, storedFalls());
        // The pause lets any late upload arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.received("/api/care/events").size());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper runs the broadcast receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unlock", new JSONObject(PulsoStore.prefs(app).getString("signal", "{}")).getString("kind"));

        // A single PAUSE intent stops the service, disables PULSO and reports the pause to the
        // server.
        new PulsoAlarmReceiver().onReceive(app, new Intent("PAUSE"));
        assertEquals(PulsoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PulsoStore.isEnabled(app));
        assertEquals(200, server.await("/api/pulso/pause", 1).get(0).getInt("status"));
    }

    @Test
    public void reminderRingsOnlyBetweenEightAndTwentyTwo() throws Exception {
        int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
        // Offsets are chosen so that local time is 12:00 (inside the window) or 02:00 (outside
        // it). For example, at 20 UTC the inside offset is 12-20 = -8, and the outside offset is
        // 2-20 = -18, which clamps to +6, giving 20+6 = 26, or 02.
        String inside = ZoneOffset.ofHours(clampOffset(12 - utcHour)).getId();
        String outside = ZoneOffset.ofHours(clampOffset(2 - utcHour)).getId();
        // The reminder fell due one minute ago, so it is ready to ring now.
        String due = Instant.ofEpochMilli(System.currentTimeMillis() - 60_000L).toString();
        JSONArray reminders = new JSONArray().put(new JSONObject().put("id", "r1").put("at", due));
        configure(inside, reminders);
        Robolectric.buildService(PulsoService.class).create();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The data URI names reminder r1, and its notification is looked up by "r1".hashCode().
        new PulsoAlarmReceiver().onReceive(app, new Intent("RING", Uri.parse("abrazo-pulso://reminder/r1")));
        assertEquals("¿ESTÁS BIEN?", shadowOf(notifications).getNotification("r1".hashCode())
                .extras.getString("android.title"));
        assertTrue(PulsoStore.notifiedIds(app).contains("r1"));

        notifications.cancelAll();
        // The same reminder rings again after the zone changes to one where the local hour is
        // outside the window.
        configure(outside, reminders);
        new PulsoAlarmReceiver().onReceive(app, new Intent("RING", Uri.parse("abrazo-pulso://reminder/r1")));
        assertNull(shadowOf(notifications).getNotification("r1".hashCode()));
    }

    @Test
    public void careProbeStoresServerStateStartsPulsoAndSetsReminderAlarm() throws Exception {
        // The reminder time is one hour ahead, so the alarm is set for the future.
        String at = Instant.ofEpochMilli(System.currentTimeMillis() + 3_600_000L).toString();
        server = new AppHostStub(AppHostStub.family().put("pulso", new JSONObject()
                .put("configuration", new JSONObject().put("enabled", true).put("timeZone", "Europe/Madrid"))
                .put("reminders", new JSONArray().put(new JSONObject().put("id", "r2").put("at", at)))
                .put("care", new JSONObject().put("enabled", true)
                        .put("features", new JSONObject().put("strongFall", true)))));
        AppHostStub.signIn(AppHostStub.SESSION);
        // The probe's work finishes on another thread, so the test polls up to 100 times at 50 ms
        // intervals (5 s) for the started service.
        new PulsoAlarmReceiver().onReceive(app, new Intent("CARE_PROBE"));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(PulsoService.class.getName(), started.getComponent().getClassName());
        assertTrue(PulsoStore.isEnabled(app));
        assertTrue(care.CareManager.isFeatureEnabled(app, "strongFall"));
        boolean ringSet = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // At least one scheduled alarm must fire exactly at the reminder's parsed time.
            ringSet |= alarm.getTriggerAtMs() == PulsoStore.parseMillis(at);
        }
        assertTrue(ringSet);
    }

    @Test
    public void pageCareFramingLooksForAFaceAtMostOncePerSecond() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebAppBridge bridge = new WebAppBridge(activity);
        bridge.setCareFramingEnabled(true);
        // A blank 64x48 bitmap is PNG-encoded into a data URL, which contains no face.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The device has been up for a while (Robolectric's clock starts near zero).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        JSONObject answer = new JSONObject(bridge.detectCareFace(dataUrl));
        assertTrue(answer.getBoolean("supported"));
        assertFalse(answer.getBoolean("face"));
        // A second call straight after the first falls inside the one-second limit and gets only
        // {"supported":false}.
        assertEquals("{\"supported\":false}", bridge.detectCareFace(dataUrl));
        // After another 2 s the limit no longer applies, and a URL that is not a data URL is
        // rejected with error "formato".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("formato", new JSONObject(bridge.detectCareFace("https://example.com/a.png")).getString("error"));
    }

    /**
     * The value is normalized to 0..23, and then 15..23 are mapped to -9..-1, which keeps offsets
     * within the range ZoneOffset accepts. For example, -18 becomes 6 and 22 becomes -2.
     */
    private static int clampOffset(int hours) {
        int h = ((hours % 24) + 24) % 24;
        return h > 14 ? h - 24 : h;
    }
}
