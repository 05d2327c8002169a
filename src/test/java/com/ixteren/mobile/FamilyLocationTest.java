/*
 * Robolectric tests of live family location sharing: how a share is started, which location fixes
 * FamilyLocationService uploads to the host, and how the share stops. setUp starts an AppHostStub
 * that knows share-1, grants fine location and enables the gps provider. Services are started
 * through FamilyTrackingStarter or the page bridge, then built by hand from the recorded start
 * intent, because Robolectric does not run started services itself. Fixes come from fix(), time is
 * moved with later(), and uploads are counted from the requests the stub received.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.actions.WebAppBridge;

import org.robolectric.RuntimeEnvironment;

import family.FamilyTrackingStarter;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FamilyLocationTest {
    /**
     * Reusing the stub's session value lets the Bearer header assertion match what the host
     * accepts.
     */
    private static final String TOKEN = AppHostStub.SESSION;
    private Application app;
    private AppHostStub server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AppHostStub(AppHostStub.family().put("familyShares", new JSONObject().put("share-1", new JSONObject())));
        // Granted before every test; badRequestsAreRefused later denies it to check the refusal.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled("gps", true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ServiceController<FamilyLocationService> start(long durationMs) {
        // The starter only records a start request, so the service is then built from that
        // recorded intent and given startCommand with flags 0 and startId 1.
        assertTrue(FamilyTrackingStarter.start(app, "share-1", TOKEN, durationMs));
        Intent intent = startedShare();
        return Robolectric.buildService(FamilyLocationService.class, intent).create().startCommand(0, 1);
    }

    /** The signed-in page asks to share for 10 minutes, as family-tracking.html does. */
    private WebAppBridge page() {
        MainActivity activity = AppHostStub.signIn(TOKEN);
        WebHostTest.playPage(activity, "https://nexo.example/family-tracking.html");
        // Returns the object the WebView exposes to page script under the bridge name, so calls on
        // it behave as calls from family-tracking.html.
        return (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** Seconds pass for the location manager and for the service's last-send time. */
    private static void later(FamilyLocationService service, int seconds) {
        // Moves elapsed realtime forward and lastSentAt back by the same amount: later(service,
        // 20) advances the clock 20 s and subtracts 20000 ms, so the service sees 20 s since its
        // last upload.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        service.lastSentAt -= seconds * 1000L;
    }

    private Intent startedShare() {
        // Drains the started-service queue, discarding other services' intents; it returns null
        // when no FamilyLocationService start is queued.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            if (FamilyLocationService.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    /**
     * Builds a gps fix aged ageMs by back-dating its elapsed-realtime stamp, so 130000 means 130 s
     * old; speed is set only when positive, so stationary fixes carry no speed at all.
     */
    private static Location fix(double lat, float accuracy, long ageMs, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(-3.7);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        if (speed > 0) location.setSpeed(speed);
        return location;
    }

    private int uploads() throws Exception {
        // Uploads leave from another thread, so the count is taken after a 300 ms pause.
        Thread.sleep(300);
        return server.received("/api/family/shares/share-1/location").size();
    }

    @Test
    public void pageRequestSharesLocationByTheRulesAndDetenerStopsIt() throws Exception {
        // 600000 ms is the 10 minutes the page asks for; req-1 is the request id.
        page().startFamilyTrackingRequest("share-1", 600_000L, "req-1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = startedShare();
        assertEquals("share-1", started.getStringExtra("share_id"));
        FamilyLocationService service = Robolectric.buildService(FamilyLocationService.class, started)
                .create().startCommand(0, 1).get();
        // The service runs in the foreground under notification id 4107.
        assertEquals(4107, shadowOf(service).getLastForegroundNotificationId());

        locations.simulateLocation(fix(40.4, 12f, 0, 0));
        List<JSONObject> sent = server.await("/api/family/shares/share-1/location", 1);
        assertEquals("Bearer " + TOKEN, sent.get(0).getString("auth"));
        assertEquals(200, sent.get(0).getInt("status"));
        assertEquals(40.4, sent.get(0).getJSONObject("body").getDouble("lat"), 1e-9);

        // Each fix comes 20 s after the previous one and about 12 m from it (the location manager
        // drops closer or earlier ones); the last sent fix was at 40.4.
        later(service, 20);
        // Across the next fixes the rule shows: a moving fix is sent 80 s after the last upload, a
        // stationary one is held at 60 s and at 20 s, and sent at 120 s.
        locations.simulateLocation(fix(40.40011, 6000f, 0, 0));     // too inaccurate
        later(service, 20);
        locations.simulateLocation(fix(40.40022, 12f, 130_000L, 0)); // too old
        later(service, 20);
        locations.simulateLocation(fix(40.40011, 12f, 0, 0));       // stationary, 60 s after
        assertEquals(1, uploads());
        later(service, 20);
        locations.simulateLocation(fix(40.40022, 12f, 0, 2f));      // moving
        assertEquals(2, uploads());

        later(service, 20);
        locations.simulateLocation(fix(40.40033, 12f, 0, 0));       // stationary, 20 s after
        assertEquals(2, uploads());
        later(service, 100);
        locations.simulateLocation(fix(40.40022, 12f, 0, 0));       // stationary, 120 s after
        assertEquals(3, uploads());

        // A STOP action with startId 2 must make the service stop itself and send a stop request
        // to the host.
        service.onStartCommand(new Intent(app, FamilyLocationService.class)
                .setAction("com.ixteren.mobile.STOP_FAMILY_LOCATION"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        JSONObject stop = server.await("/api/family/shares/share-1/stop", 1).get(0);
        assertEquals(200, stop.getInt("status"));
    }

    @Test
    public void expiryEndsTheShare() {
        FamilyLocationService service = start(60_000L).get();
        // The poll is run by hand rather than waiting on a looper; while the minute is unspent it
        // leaves the service running.
        service.pollRunnable.run();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // One millisecond past expiry is enough for the next poll to stop the service.
        service.expiresAt = System.currentTimeMillis() - 1;       // the minute has passed
        service.pollRunnable.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // A request id containing spaces, a semicolon and angle brackets is refused, so no service
        // start is recorded.
        page().startFamilyTrackingRequest("share-1", 600_000L, "req 1;<script>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, startedShare());
        // A share id with a space and semicolon is refused outright.
        assertFalse(FamilyTrackingStarter.start(app, "share 1;drop", TOKEN, 600_000L));
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Without fine location permission the starter refuses and returns false.
        assertFalse(FamilyTrackingStarter.start(app, "share-1", TOKEN, 600_000L));
        // A start with a short token is stopped at once.
        FamilyLocationService service = Robolectric.buildService(FamilyLocationService.class,
                new Intent().putExtra("share_id", "share-1").putExtra("token", "corto")
                        .putExtra("expires_at", System.currentTimeMillis() + 60_000L)).create().startCommand(0, 1).get();
        // The service is built directly with a five-character token, skipping the starter's
        // checks, and it still stops itself at once.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
