/*
 * Robolectric tests that call WebAppBridge as the page would and check each place the native side
 * acts. Those places are notification 7811 and its answer intent, the CALL_CLOSED broadcast, the
 * call registry in CallManager.calls, the telecom connection, CallKeepAliveService, the audio
 * route and the outgoing tone player. AudioTrack is shadowed by AudioTrackStandIn so tones can
 * play under the test runner. CallManager.calls and CallNotifier.sharedHelpers are static and
 * survive from one test to the next, so tearDown resets both.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;

import app.actions.CallManager;
import app.actions.CallNotifier;
import app.actions.WebAppBridge;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AudioTrackStandIn;

/** The incoming call from the page's report to the call window, the call's audio and tones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTrackStandIn.class)
public class IncomingCallTest {
    /**
     * A video call c1 in conversation v9 from caller Ana; tests derive bad variants by string
     * replacement.
     */
    private static final String CALL = "{\"callId\":\"c1\",\"conversationId\":\"v9\",\"callerName\":\"Ana\",\"type\":\"video\"}";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Notifications may only be posted once this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Clears the static call registry and chime helpers so one test's call cannot leak into
        // the next.
        CallManager.calls.clear();
        CallNotifier.sharedHelpers = null;
    }

    /** A device output with its own id, as the phone's audio ports have. */
    private static AudioDeviceInfo device(int type, int id) throws Exception {
        // The builder alone does not give each device its own id, so the port's handle is replaced
        // by reflection with an AudioHandle carrying the given id.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object handle = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle"),
                ReflectionHelpers.ClassParameter.from(int.class, id));
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mHandle", handle);
        return device;
    }

    private MainActivity openMain() {
        // Returns a created and resumed activity, so the app counts as in front.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void incomingCallPostsOneCallNotification() {
        // The app is not in front, so the call screen comes through a full-screen intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        WebAppBridge bridge = new WebAppBridge(activity);

        assertTrue(bridge.showIncomingCall(CALL));
        // Every incoming call uses notification id 7811, on the chime channel.
        Notification posted = shadowOf(notifications).getNotification(7811);
        assertNotNull(posted);
        assertEquals("vobix_calls_chime_v2", posted.getChannelId());
        assertEquals(2, posted.actions.length);
        // The second action is answer; it targets LockedCallActivity with a URI naming the call id
        // and accept.
        Intent answer = shadowOf(posted.actions[1].actionIntent).getSavedIntent();
        assertEquals(LockedCallActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("vobixcall://incoming/c1/accept", answer.getDataString());
        assertNotNull(posted.fullScreenIntent);

        // The same call reported again is not posted a second time.
        assertTrue(bridge.showIncomingCall(CALL));
        // The same notification object is still there and only one exists, so the repeat report
        // was not posted again.
        assertSame(posted, shadowOf(notifications).getNotification(7811));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void callerWithoutNameIsRefusedBeforeAnythingRings() {
        WebAppBridge bridge = new WebAppBridge(openMain());

        // An empty callerName is refused: nothing is posted and the ringing preference stays
        // empty.
        assertFalse(bridge.showIncomingCall(CALL.replace("Ana", "")));
        assertNull(shadowOf(notifications).getNotification(7811));
        assertEquals("", app.getSharedPreferences("vobix_calls", 0).getString("ringing", ""));
    }

    @Test
    public void answerOpensLockedCallWhichTellsThePageAccept() {
        assertTrue(new WebAppBridge(openMain()).showIncomingCall(CALL));
        Notification posted = shadowOf(notifications).getNotification(7811);
        Intent answer = shadowOf(posted.actions[1].actionIntent).getSavedIntent();

        // Starting LockedCallActivity with the answer intent records accept for c1; the bridge
        // hands it over once and returns an empty string afterwards.
        LockedCallActivity locked = Robolectric.buildActivity(LockedCallActivity.class, answer).setup().get();
        WebAppBridge lockedBridge = new WebAppBridge(locked);
        assertEquals("accept", lockedBridge.consumeCallAction("c1"));
        // The action is handed over once.
        assertEquals("", lockedBridge.consumeCallAction("c1"));
    }

    @Test
    public void closingTheCallCancelsItAndTellsTheApp() {
        WebAppBridge bridge = new WebAppBridge(openMain());
        assertTrue(bridge.showIncomingCall(CALL));
        // While the in-app chime plays, the shared helpers are tagged with the ringing call id.
        assertEquals("c1", CallNotifier.sharedHelpers.tag);

        bridge.closeIncomingCall("c1");
        // The close work is posted to the main looper, so it must be run before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(notifications).getNotification(7811));
        // The app is told through a broadcast whose call_id extra names the closed call.
        Intent closed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.ixteren.mobile.CALL_CLOSED".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(closed);
        assertEquals("c1", closed.getStringExtra("call_id"));
        // The in-app chime of the call has stopped too.
        assertEquals("", CallNotifier.sharedHelpers.tag);
        // A closed call reported again within two minutes stays closed.
        assertTrue(bridge.showIncomingCall(CALL));
        // Reported again just after closing, the call is still not posted.
        assertNull(shadowOf(notifications).getNotification(7811));
    }

    @Test
    public void hangUpFromTelecomReachesThePage() {
        MainActivity activity = openMain();
        // The page is loaded so the native side can run script in this activity's WebView.
        WebHostTest.playPage(activity, "https://nexo.example/");
        assertTrue(new WebAppBridge(activity).showIncomingCall(CALL));
        Bundle extras = new Bundle();
        // The example_call_id extra links the telecom connection to call c1.
        extras.putString("example_call_id", "c1");
        VobixConnectionService telecom = Robolectric.buildService(VobixConnectionService.class).create().get();
        Connection connection = telecom.onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
        connection.onAnswer();

        // The headset's button ends the answered call.
        connection.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        // The page hears the hang-up as a vobix:native-call-action event with action end for c1.
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'vobix:native-call-action',{detail:{callId:\"c1\",action:\"end\"}}"));
    }

    @Test
    public void unansweredTelecomCallEndsWhenItsRingTimeIsOver() {
        assertTrue(new WebAppBridge(openMain()).showIncomingCall(CALL));
        // Reporting the call registers it with the call manager.
        assertTrue(CallManager.calls.containsKey("c1"));

        // Thirty-six seconds of main-looper time are enough for an unanswered call's ring time to
        // run out and remove it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));

        assertFalse(CallManager.calls.containsKey("c1"));
    }

    @Test
    public void activeCallKeepsAForegroundServiceUntilItEnds() {
        // A video call needs both the microphone and the camera granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity activity = openMain();
        WebAppBridge bridge = new WebAppBridge(activity);

        // Starting an active call records a start for CallKeepAliveService with video set; the
        // service is built by hand from that intent.
        bridge.setCallActive(true, "video");
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(CallKeepAliveService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("video", false));
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class, started).create().startCommand(0, 1).get();
        assertEquals("Videollamada en curso", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        bridge.setCallActive(false, "video");
        // Ending the call records a stop request for the same service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(CallKeepAliveService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void speakerChoiceDuringACallChangesTheRoute() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openMain();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The earpiece gets id 1 and the speaker id 2, so the route is told apart by device.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)));
        WebAppBridge bridge = new WebAppBridge(activity);
        // With no active call the speaker request is refused.
        assertFalse(bridge.setSpeakerphoneOn(true));

        bridge.setCallActive(true, "audio");
        // An audio call starts on the earpiece until the speaker is chosen.
        assertEquals("earpiece", bridge.getCallAudioRoute());
        assertTrue(bridge.setSpeakerphoneOn(true));
        assertEquals("speaker", bridge.getCallAudioRoute());
    }

    @Test
    public void outgoingToneStartsAndStops() {
        MainActivity activity = openMain();
        WebAppBridge bridge = new WebAppBridge(activity);

        assertTrue(bridge.startOutgoingCallTone("c2", "audio"));
        // The tone starts on the main looper, so it must run before the player's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c2", activity.getTonePlayer().activeId);
        // The player's wrapper holds the underlying AudioTrack, which reports playing.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.getTonePlayer().track.track.getPlayState());

        bridge.stopOutgoingCallTone("c2");
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping releases the track wrapper and clears the active id to an empty string.
        assertNull(activity.getTonePlayer().track);
        assertEquals("", activity.getTonePlayer().activeId);
    }
}
