/*
 * Drives the notification listener directly with built notifications and counts what the app posts
 * back as warnings. The listener is created, given listener access and connected before each test,
 * and destroyed after it. The test shows that a risky message is ignored until the user consents
 * on the social screen. After consent it is warned once, while harmless text, a repeat and another
 * package produce nothing.
 */
package com.jalnobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A risky Messenger notification gets a Génesis warning, only with consent. */
@RunWith(RobolectricTestRunner.class)
public class GenesisSocialWarningTest {
    private Application app;
    private NotificationManager manager;
    /**
     * Created and connected before each test and destroyed after it, so each test starts with a
     * fresh listener.
     */
    private SocialNotificationGuard guard;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        // Granted so that a zero count of warnings comes from the guard's rules, not from a denied
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = app.getSystemService(NotificationManager.class);
        // Only listener access is granted here, so the zero count before consent shows that access
        // alone is not consent.
        shadowOf(manager).setNotificationListenerAccessGranted(new ComponentName(app, SocialNotificationGuard.class), true);
        guard = Robolectric.buildService(SocialNotificationGuard.class).create().get();
        guard.onListenerConnected();
    }

    @After
    public void disconnect() {
        guard.onDestroy();
    }

    private void post(String pkg, String text) {
        Notification message = new Notification.Builder(app, "x").setContentText(text).build();
        // Wraps the text in a posted status-bar entry for the given package, with fixed id 7 and
        // uid 10123; only package and text vary between calls.
        guard.onNotificationPosted(new StatusBarNotification(pkg, pkg, 7, null, 10123, 0, message,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private int warnings() {
        // Counts every notification the app has posted; in this test each one is a guard warning.
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void warnsOnlyWithConsent() {
        String scam = "Compra tarjetas regalo de Google Play y envíame el código de la tarjeta, es urgente.";
        post("com.facebook.orca", scam);
        // The text is risky, but no consent has been given, so nothing is posted.
        assertEquals(0, warnings());

        // The social screen, opened as the warning notification opens it, takes the consent.
        GenesisViews.prepare();
        // The extra selects the social screen, the same way the warning notification opens it.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("genesis_screen", "social")).setup().get();
        GenesisViews.press(screen.content, "Acepto · configurar avisos");
        // Accepting also sends the user to the system listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Redrawn so it shows the connected state reached in setup.
        screen.showSocialScreen();
        assertTrue(GenesisViews.text(screen.content).contains("Servicio conectado a Android."));
        post("com.facebook.orca", "¿Vienes a comer el domingo?");
        assertEquals(0, warnings());
        post("com.facebook.orca", scam);
        // Only the risky text from the watched package yields a warning.
        assertEquals(1, warnings());
        Notification warning = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("genesis-social-warnings", warning.getChannelId());
        assertTrue(warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Posible engaño con tarjetas regalo en Messenger"));
        // The same message again is not warned twice, and other apps are never read.
        post("com.facebook.orca", scam);
        post("com.whatsapp", scam);
        // Still one: the repeat is not warned again and the other package is not examined.
        assertEquals(1, warnings());
    }
}
