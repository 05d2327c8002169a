/*
 * Robolectric tests that press through ActivationActivity's five steps and
 * ExtendedActivationActivity's steps to their end. They check each step's request code, settings
 * intent or stored flag. The screens are reached from MainActivity through "Más ayudas" and opened
 * with the intent MainActivity started.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The two activation screens walk their steps. */
@RunWith(RobolectricTestRunner.class)
public class GenesisActivationTest {
    @Before
    public void grantOverlayHiding() {
        new GenesisLabScreensTest().grantOverlayHiding();
    }


    @Test
    public void activationWalksEachStepToItsRequest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main.content, "Más ayudas");
        press(main.content, "Filtro de llamadas");
        press(main.content, "Activar paso a paso");
        Intent started = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class, started).setup();
        ActivationActivity activation = controller.get();
        ShadowActivity shadow = shadowOf(activation);

        press(activation.content, "Permitir el filtro de llamadas");
        // The call-filter step is started for a result with request code 61. Contacts uses 62 and
        // notifications use 63.
        assertEquals(61, shadow.getNextStartedActivityForResult().requestCode);
        press(activation.content, "Siguiente");
        press(activation.content, "Permitir Contactos");
        ShadowActivity.PermissionsRequest contacts = shadow.getLastRequestedPermission();
        assertEquals(62, contacts.requestCode);
        assertArrayEquals(new String[]{"android.permission.READ_CONTACTS"}, contacts.requestedPermissions);
        press(activation.content, "Siguiente");
        press(activation.content, "Permitir avisos");
        assertEquals(63, shadow.getLastRequestedPermission().requestCode);
        press(activation.content, "Ajustes de avisos");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Allowed there; back on this screen the step shows it.
        shadowOf(activation.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming makes the step show the permission state granted in settings.
        controller.pause().resume();
        assertTrue(text(activation.content).contains("Avisos: permitidos."));
        press(activation.content, "Siguiente");

        // No screen lock yet: the step sends the user to set one.
        press(activation.content, "Confirmar con mi bloqueo");
        // With no screen lock set, the step opens security settings. Once the device is secure,
        // the same button asks for the credential.
        assertEquals("android.settings.SECURITY_SETTINGS", shadow.getNextStartedActivity().getAction());
        shadowOf(activation.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        press(activation.content, "Confirmar con mi bloqueo");
        Intent confirm = shadow.getNextStartedActivityForResult().intent;
        // An OK result moves the screen to step 5 of 5.
        shadow.receiveResult(confirm, Activity.RESULT_OK, null);
        assertTrue(text(activation.content).contains("Paso 5 de 5"));
        press(activation.content, "Ajustes de la app");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        press(activation.content, "Terminar");
        assertTrue(activation.isFinishing());
    }

    @Test
    public void extendedActivationEndsInMyAccounts() {
        // The notification permission is granted up front, so the Escudo notification step shows
        // it as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main.content, "Más ayudas");
        press(main.content, "Preparar mensajes y reinicios");
        ExtendedActivationActivity extended = Robolectric.buildActivity(ExtendedActivationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        press(extended.content, "Aceptar y abrir el acceso a notificaciones");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(extended).getNextStartedActivity().getAction());
        // Accepting stores consent-v1 in SocialNotificationGuard's settings and opens the
        // notification-listener settings.
        assertTrue(SocialNotificationGuard.getSettings(extended).getBoolean("consent-v1", false));
        press(extended.content, "Siguiente");
        assertTrue(text(extended.content).contains("Avisos de Escudo: permitidos."));
        press(extended.content, "Siguiente");
        press(extended.content, "Activar revisión al reiniciar");
        // The startup-review flag is written to its own preferences file, and the screen moves to
        // step 4 of 6.
        assertTrue(extended.getSharedPreferences("genesis-startup-review", Context.MODE_PRIVATE).getBoolean("enabled", false));
        assertTrue(text(extended.content).contains("Paso 4 de 6"));
        press(extended.content, "Siguiente");
        press(extended.content, "Siguiente");
        press(extended.content, "Mis cuentas");
        assertEquals(AccountsActivity.class.getName(), shadowOf(extended).getNextStartedActivity().getComponent().getClassName());
        // "Mis cuentas" opens AccountsActivity and also finishes the activation screen.
        assertTrue(extended.isFinishing());
    }
}
