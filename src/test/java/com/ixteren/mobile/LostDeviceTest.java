/*
 * Robolectric tests of the lost-device flow. A saved LostDeviceRequest makes
 * LostDeviceLocationService run in the foreground, post GPS fixes with the battery level to a
 * local AppHostStub, hold back repeated fixes, and end on a stop action. A request that has
 * already expired is cleared as soon as the service starts. Each test gets a fresh stub, and the
 * LostDeviceStore on the application context is the state shared between the test and the service.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import core.LostDeviceRequest;
import core.LostDeviceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LostDeviceTest {
    /**
     * The same token is saved in the request and given to the stub, so the Bearer header on each
     * upload can be checked against it.
     */
    private static final String TOKEN = "perdido-0123456789abcdef";
    private Application app;
    private AppHostStub server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub's lostDevices entry uses the id "lost-1", the same id the first test saves.
        server = new AppHostStub(AppHostStub.family().put("lostDevices",
                new JSONObject().put("lost-1", new JSONObject().put("token", TOKEN))));
        // The permission is granted here, before either test starts the service.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void lostDeviceUploadsFixWithBatteryAndDesactivarStopsIt() throws Exception {
        // The expiry is one hour ahead (3,600,000 ms), so the request is still live when the
        // service starts.
        new LostDeviceStore(app).save(new LostDeviceRequest("lost-1", TOKEN, System.currentTimeMillis() + 3_600_000L));
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled("gps", true);
        // A capacity of 57 is the value the upload is later expected to carry as batteryPercent.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        // The service is created and then started once with start id 1.
        LostDeviceLocationService service = Robolectric.buildService(LostDeviceLocationService.class).create()
                .startCommand(0, 1).get();
        assertEquals(4208, shadowOf(service).getLastForegroundNotificationId());

        Location fix = new Location("gps");
        fix.setLatitude(41.38);
        fix.setLongitude(2.17);
        fix.setAccuracy(20f);
        // Setting both wall-clock and elapsed-realtime times to now makes the fix read as current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // await waits for one request on this path; each recorded request is JSON with auth,
        // status and body.
        JSONObject sent = server.await("/api/lost-device/lost-1/location", 1).get(0);
        assertEquals("Bearer " + TOKEN, sent.getString("auth"));
        assertEquals(200, sent.getInt("status"));
        assertEquals(57, sent.getJSONObject("body").getInt("batteryPercent"));
        assertEquals(41.38, sent.getJSONObject("body").getDouble("lat"), 1e-9);

        // A second fix inside 30 s is not sent.
        locations.simulateLocation(fix);
        // The 300 ms pause gives any second upload time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.received("/api/lost-device/lost-1/location").size());

        // The stop action is sent straight to onStartCommand with start id 2.
        service.onStartCommand(new Intent(app, LostDeviceLocationService.class)
                .setAction("com.ixteren.mobile.STOP_LOST_DEVICE"), 0, 2);
        // The stop clears the store and asks for the service to be stopped.
        assertNull(new LostDeviceStore(app).load());
        assertEquals(LostDeviceLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anExpiredRequestIsEndedAtStart() throws Exception {
        // The expiry is one millisecond in the past.
        new LostDeviceStore(app).save(new LostDeviceRequest("lost-2", TOKEN, System.currentTimeMillis() - 1));
        LostDeviceLocationService service = Robolectric.buildService(LostDeviceLocationService.class).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(new LostDeviceStore(app).load());
    }
}
