/*
 * Robolectric tests of the easy-alarm flow from stored alarm to ring, check-in screen,
 * confirmation, snooze and boot sync. Each test seeds alarm state in one of two ways: on an
 * AppHostStub through serverHolds, or straight into the EasyAlarms preferences through store. It
 * then invokes EasyAlarmReceiver, opens EasyAlarmActivity from the posted notification's
 * full-screen intent and presses its buttons by position. Results are read back from the
 * preferences, the notification shadow, the AlarmManager shadow and the requests the stub
 * recorded. The server field is set only by serverHolds, so tearDown closes a stub only when a
 * test started one.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import core.EasyAlarms;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EasyAlarmTest {
    private Application app;
    /**
     * Stays null in tests that never call serverHolds, which is why tearDown checks it before
     * closing.
     */
    private AppHostStub server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** The app host holds the alarm id at at, and the page is signed in. */
    private MainActivity serverHolds(String id, String at) throws Exception {
        // The stub's family document has easy alarms enabled and holds exactly one alarm with the
        // given id and time string.
        server = new AppHostStub(AppHostStub.family().put("easyAlarms", new JSONObject().put("enabled", true)
                .put("alarms", new JSONArray().put(new JSONObject().put("id", id).put("at", at)))));
        return AppHostStub.signIn(AppHostStub.SESSION);
    }

    /**
     * Replaces the whole stored alarm list with a single alarm fixed to id a1, bypassing the host;
     * commit writes synchronously, so a ring right after sees the new value.
     */
    private void store(String at, int attempt) throws Exception {
        EasyAlarms.prefs(app).edit().putBoolean("enabled", true).putString("alarms", new JSONArray()
                .put(new JSONObject().put("id", "a1").put("at", at).put("attempt", attempt)).toString()).commit();
    }

    private void ring() {
        // The receiver is called directly, not through a broadcast, so an exception it throws
        // reaches the test thread; the URI carries the alarm id a1.
        new EasyAlarmReceiver().onReceive(app, new Intent("RING", Uri.parse("abrazo-easy-alarm://alarm/a1")));
    }

    private ActivityController<EasyAlarmActivity> open(Notification notification) {
        // The saved intent is exactly what the system would launch from the full-screen
        // notification, so building the activity with it reproduces opening the alarm from the
        // lock screen.
        Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(EasyAlarmActivity.class, intent).setup();
    }

    private Button button(EasyAlarmActivity activity, int index) {
        // Buttons are found by their position inside the first LinearLayout of the content view:
        // index 1 confirms and index 2 snoozes, so reordering the layout breaks these tests.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void ringShowsCheckInAndConfirmMovesToTomorrow() throws Exception {
        // One minute late, inside the lateness window; the drop test uses eleven minutes.
        long at = System.currentTimeMillis() - 60_000L;
        MainActivity page = serverHolds("a1", Instant.ofEpochMilli(at).toString());
        store(Instant.ofEpochMilli(at).toString(), 0);
        ring();
        // The notification id is the alarm id's hash, so the same id always addresses the same
        // notification.
        Notification shown = shadowOf(notifications).getNotification("a1".hashCode());
        assertEquals("¿Estás bien hoy?", shown.extras.getString("android.title"));
        assertTrue((shown.flags & Notification.FLAG_INSISTENT) != 0);
        // A non-null active entry marks the alarm as ringing; confirming must clear it.
        assertNotNull(EasyAlarms.prefs(app).getString("active", null));

        EasyAlarmActivity activity = open(shown).get();
        button(activity, 1).performClick();
        JSONObject alarm = EasyAlarms.find(app, "a1");
        // Confirming moves the alarm about one day on: with at one minute ago, the new time is
        // roughly now plus 23 h 59 min, checked within an hour's tolerance.
        assertEquals(at + 86_400_000L, EasyAlarms.parseTime(alarm.getString("at")), 3_600_000L);
        assertNull(shadowOf(notifications).getNotification("a1".hashCode()));
        assertNull(EasyAlarms.prefs(app).getString("active", null));
        assertEquals(200, server.await("/api/easy-alarms/a1/confirm", 1).get(0).getInt("status"));

        // Signed out, a confirmation goes without the session and the app host refuses it.
        AppHostStub.signOut(page);
        // Confirm still reports true locally even though the host answers the second request,
        // recorded at index 1, with 401.
        assertTrue(EasyAlarms.confirm(app, "a1"));
        assertEquals(401, server.await("/api/easy-alarms/a1/confirm", 2).get(1).getInt("status"));
    }

    @Test
    public void snoozeRingsInThirtyMinutesAndIsRefusedOnSecondAttempt() throws Exception {
        store(Instant.ofEpochMilli(System.currentTimeMillis() - 60_000L).toString(), 0);
        ring();
        EasyAlarmActivity activity = open(shadowOf(notifications).getNotification("a1".hashCode())).get();
        long before = System.currentTimeMillis();
        // Snooze is the button at index 2; pressing it also finishes the activity.
        button(activity, 2).performClick();
        assertTrue(activity.isFinishing());
        JSONObject alarm = EasyAlarms.find(app, "a1");
        assertEquals(1, alarm.getInt("attempt"));
        // The new time is the click time plus 30 min, within 5 s, and the attempt count rises from
        // 0 to 1.
        assertEquals(before + 30 * 60_000L, EasyAlarms.parseTime(alarm.getString("at")), 5_000L);
        // The AlarmManager entry must fire at the stored time, within 1 s.
        assertEquals(EasyAlarms.parseTime(alarm.getString("at")),
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs(), 1_000L);

        alarm.put("attempt", 2);
        // With attempt 2 in storage the snooze limit is reached.
        store(alarm.getString("at"), 2);
        // Opened from a plain intent carrying only the alarmId extra, not from a notification.
        EasyAlarmActivity second = Robolectric.buildActivity(EasyAlarmActivity.class,
                new Intent(app, EasyAlarmActivity.class).putExtra("alarmId", "a1")).setup().get();
        assertFalse(button(second, 2).isEnabled());
        // Refused snoozes leave the stored attempt count unchanged at 2.
        assertFalse(EasyAlarms.snooze(app, "a1"));
        assertEquals(2, EasyAlarms.find(app, "a1").getInt("attempt"));
    }

    @Test
    public void ringIsDroppedWhenLateOrDisabledAndABadTimeThrows() throws Exception {
        // Eleven minutes late is past the lateness window, so the ring posts nothing.
        store(Instant.ofEpochMilli(System.currentTimeMillis() - 11 * 60_000L).toString(), 0);
        ring();
        assertNull(shadowOf(notifications).getNotification("a1".hashCode()));

        store(Instant.ofEpochMilli(System.currentTimeMillis()).toString(), 0);
        // An on-time alarm is still dropped once the feature flag is off.
        EasyAlarms.prefs(app).edit().putBoolean("enabled", false).commit();
        ring();
        assertNull(shadowOf(notifications).getNotification("a1".hashCode()));

        // The receiver does not guard a stored time it cannot read: the broadcast fails.
        store("mañana", 0);
        assertThrows(RuntimeException.class, this::ring);
        assertNull(shadowOf(notifications).getNotification("a1".hashCode()));
    }

    @Test
    public void bootSyncSetsServerAlarmsAndDropsOneWhoseTimeCantBeRead() throws Exception {
        // One hour ahead, so a future alarm should be scheduled.
        String at = Instant.ofEpochMilli(System.currentTimeMillis() + 3_600_000L).toString();
        serverHolds("srv-1", at);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is dispatched on the main looper; the sync it starts finishes later,
        // so the loop polls storage up to 100 times at 50 ms, about 5 s, and then pauses a further
        // 200 ms before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && EasyAlarms.find(app, "srv-1") == null; i++) Thread.sleep(50);
        Thread.sleep(200);
        assertNotNull(EasyAlarms.find(app, "srv-1"));
        assertEquals(EasyAlarms.parseTime(at),
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());

        // The family changes the alarm to a time that can't be read: the next sync leaves none set.
        server.close();
        serverHolds("srv-1", "nunca");
        // The assertions follow immediately, so this direct sync call must have finished its work
        // when it returns.
        EasyAlarms.sync(app);
        assertEquals("nunca", EasyAlarms.find(app, "srv-1").getString("at"));
        // The unreadable time is stored unchanged, but no AlarmManager entry is left for it.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
