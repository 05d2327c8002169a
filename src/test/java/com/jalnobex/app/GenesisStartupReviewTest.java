/*
 * Exercises the review that runs at startup. Turning it on runs a manual review at once, a later
 * boot broadcast runs another, and with the review off a boot broadcast writes nothing. Results
 * are read from the "genesis-startup-review" preferences: "source" names what started the last
 * review and "when" is positive once one has run. A separate test drives the notification
 * listener's reconnect retries directly through GuardUtils and checks the recovery text left in
 * those preferences.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.guard.GuardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Enabling the startup review, a manual review, and a review after BOOT_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class GenesisStartupReviewTest {
    @org.junit.Before
    public void install() {
        GenesisViews.prepare();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so posted
     * results can land; the final assert reports the last source seen.
     */
    private static void awaitSource(SharedPreferences prefs, String source) throws InterruptedException {
        for (int i = 0; i < 100 && !source.equals(prefs.getString("source", null)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(source, prefs.getString("source", null));
    }

    @Test
    public void enableReviewNowAndAfterBoot() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        SharedPreferences prefs = activity.getSharedPreferences("genesis-startup-review", Context.MODE_PRIVATE);
        // Pressing enables the review and also runs one at once, recorded as "Revisión manual".
        press(screen, "Activar revisión al reiniciar");
        assertTrue(prefs.getBoolean("enabled", false));
        awaitSource(prefs, "Revisión manual");
        // Waits up to 100 rounds of 20 ms (about 2 s) for the running flag to clear before reading
        // the result text.
        for (int i = 0; i < 100 && activity.reviewRunning; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.reviewRunning);
        // No secure lock screen is set in this test, so the review reports that.
        assertTrue(text(activity.getWindow().getDecorView()).contains("Bloqueo de pantalla: no hay un bloqueo seguro."));

        // Cleared so the next wait can only pass once the boot review writes its own source.
        prefs.edit().remove("source").commit();
        // Addressed to this package so the app's own receiver gets the boot broadcast.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        ShadowLooper.idleMainLooper();
        awaitSource(prefs, "Reinicio");
        assertTrue(prefs.getLong("when", 0) > 0);
    }

    @Test
    public void reconnectIsRetriedUpToThreeTimesAndConfirmed() {
        android.app.Application ctx = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("genesis-startup-review", Context.MODE_PRIVATE);
        // Consent and listener access are both set while connected is false, so a reconnect
        // remains needed.
        SocialNotificationGuard.getSettings(ctx).edit().putBoolean("consent-v1", true).commit();
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.app.NotificationManager.class))
                .setNotificationListenerAccessGranted(new android.content.ComponentName(ctx, SocialNotificationGuard.class), true);
        SocialNotificationGuard.connected = false;
        prefs.edit().putBoolean("reconnect-pending", true).commit();
        android.app.job.JobScheduler jobs = ctx.getSystemService(android.app.job.JobScheduler.class);

        // Attempt 0 schedules job 6301 carrying the next attempt number, 1.
        GuardUtils.retryReconnect(ctx, 0);
        assertEquals(1, jobs.getPendingJob(6301).getExtras().getInt("attempt"));
        // Attempt 2 asks for the third and last retry.
        GuardUtils.retryReconnect(ctx, 2);
        assertEquals("reintento 3 de 3 solicitado.", prefs.getString("recovery", ""));
        // At attempt 3 the limit is reached: the pending flag is removed and the failure is
        // recorded.
        GuardUtils.retryReconnect(ctx, 3);
        assertFalse(prefs.contains("reconnect-pending"));
        assertTrue(prefs.getString("recovery", "").startsWith("no se confirmó la reconexión tras 3 reintentos"));

        prefs.edit().putBoolean("reconnect-pending", true).commit();
        // A confirmation while a reconnect is pending replaces the recovery text with the success
        // message.
        GuardUtils.markReconnectConfirmed(ctx);
        assertTrue(prefs.getString("recovery", "").startsWith("servicio de avisos reconectado"));
    }

    @Test
    public void bootDoesNothingWhileTheReviewIsOff() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Gives any work started by the broadcast time to run; "when" staying 0 shows the review
        // was off and nothing was recorded.
        Thread.sleep(300);
        assertEquals(0L, activity.getSharedPreferences("genesis-startup-review", Context.MODE_PRIVATE).getLong("when", 0));
    }
}
