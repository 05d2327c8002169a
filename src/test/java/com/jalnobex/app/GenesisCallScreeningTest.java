/*
 * Checks the decision GenesisCallScreening makes for incoming calls against the personal list in
 * shared preferences. Each test writes the preferences in stored form: a salt plus a set of tags
 * built with SpeechSessionState.hashNumber. It then runs the service on a built Call.Details and
 * reads the response captured by Robolectric's shadow. A listed number must be disallowed and
 * rejected, yet still logged, and raise one notice. An unlisted number passes, and a switched-off
 * list lets every call through.
 */
package com.jalnobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

import app.guard.SpeechSessionState;

/** GenesisCallScreening rejects calls from numbers on the personal list. */
@RunWith(RobolectricTestRunner.class)
public class GenesisCallScreeningTest {

    /**
     * A fresh service is set up for every call. The response is the last one passed to
     * respondToCall, and get() on the Optional throws if none was recorded.
     */
    private CallScreeningService.CallResponse screen(String number) {
        GenesisCallScreening service = Robolectric.setupService(GenesisCallScreening.class);
        // Only the direction and the handle are set. The number goes into the tel: URI as written,
        // spaces included.
        Call.Details details = CallDetailsBuilder.newBuilder()
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.fromParts("tel", number, null)).build();
        service.onScreenCall(details);
        ShadowCallScreeningService shadow = Shadow.extract(service);
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void listedNumberIsRejectedWithNoticeAndOthersPass() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The list holds +34 600 11 22 33 as the app stores it: a salted tag of the normalized number.
        app.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE).edit()
                .putString("salt", "c2FsdA").putBoolean("enabled", true)
                .putStringSet("tags", Collections.singleton(SpeechSessionState.hashNumber("+34600112233", "c2FsdA")))
                .commit();

        CallScreeningService.CallResponse blocked = screen("+34600112233");
        assertTrue(blocked.getDisallowCall());
        assertTrue(blocked.getRejectCall());
        // A skip-call-log flag of false means the rejected call still appears in the call log.
        assertFalse(blocked.getSkipCallLog());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Llamada bloqueada por Génesis", shadowOf(posted.get(0)).getContentTitle().toString());

        CallScreeningService.CallResponse other = screen("+34611223344");
        assertFalse(other.getDisallowCall());
        assertFalse(other.getRejectCall());
        // The count stays at 1 because a call that passes posts no notice.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void listSwitchedOffBlocksNothing() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE).edit()
                .putString("salt", "c2FsdA").putBoolean("enabled", false)
                .putStringSet("tags", Collections.singleton(SpeechSessionState.hashNumber("+34600112233", "c2FsdA")))
                .commit();
        // This number is on the list in spaced form, so only the "enabled" flag being false lets
        // it pass.
        assertFalse(screen("+34 600 11 22 33").getDisallowCall());
    }
}
