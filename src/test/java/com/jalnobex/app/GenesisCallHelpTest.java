/*
 * Runs four MainActivity features on one activity: call-help advice in hintView, the manual
 * identity phrase, the cache cleanup request and the test notification. The notification
 * permission is granted first because the last step expects exactly one posted notification.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.all;
import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Call help advice, identity phrase, storage cleanup and the test notification. */
@RunWith(RobolectricTestRunner.class)
public class GenesisCallHelpTest {
    @org.junit.Before
    public void install() {
        // Runs the shared GenesisViews setup before each activity is built.
        GenesisViews.prepare();
    }

    @Test
    public void adviceIdentityPhraseCacheAndTestNotification() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.content, "Más ayudas");
        press(activity.content, "Me están llamando");
        // Only the first sign is ticked. The advice it produces must contain "No compartas".
        all(activity.content, CheckBox.class).get(0).setChecked(true);
        press(activity.content, "Dime qué hacer");
        assertTrue(activity.hintView.getText().toString().contains("No compartas"));

        press(activity.content, "Comprobación manual de identidad");
        press(activity.content, "Generar otra frase");
        String first = activity.statusView.getText().toString();
        // The phrase is two letter-only words and a two-digit number inside «», for example «luna
        // río 42».
        assertTrue(first, first.matches("Pide que repita: «\\p{L}+ \\p{L}+ \\d{2}»\\."));
        press(activity.content, "Generar otra frase");
        // statusView holds only the latest phrase. Comparing it with the saved first copy checks
        // that a new phrase replaced the old one.
        assertTrue(!first.equals(activity.statusView.getText().toString()));

        // These screens are opened by direct calls rather than by button routes. The cleanup only
        // shows its toast after its confirm dialog.
        activity.showStorageScreen();
        press(activity.content, "Limpiar caché de Vobix");
        GenesisViews.confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Limpieza solicitada"));

        activity.showPermissionsScreen();
        press(activity.content, "Enviar notificación de prueba");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
