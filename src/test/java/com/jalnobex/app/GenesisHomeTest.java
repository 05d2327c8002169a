/*
 * Navigates MainActivity from its home screen by pressing sequences of labels and checks where
 * each sequence lands. The landing point is either currentScreen or the short class name of a
 * started activity, with its "mode" extra added after a colon. One table drives most routes. The
 * home row "Avisos de mensajes" is clicked by position, because it is a row and not a button. The
 * test ends with the button that finishes the activity and the chat protection button, which
 * starts another app's MainActivity with a URL extra.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every button of home, tools, settings and calls reaches the screen its label names. */
@RunWith(RobolectricTestRunner.class)
public class GenesisHomeTest {
    private MainActivity activity;

    @Before
    public void open() {
        GenesisViews.prepare();
        // A fresh activity is built for each test. go() resets to home before each route, so
        // routes do not depend on one another.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses the labels in order and returns the screen shown, or the activity started. */
    private String go(String... labels) {
        activity.showHomeScreen();
        for (String label : labels) press(activity.content, label);
        // getNextStartedActivity consumes the intent, so a start from one route cannot leak into
        // the next; null means the presses stayed inside MainActivity. For example, "Si ya ha
        // ocurrido" gives "com.jalnobex.app.GuardToolsActivity:incident".
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) return started.getComponent().getShortClassName() + (started.hasExtra("mode") ? ":" + started.getStringExtra("mode") : "");
        return activity.currentScreen;
    }

    @Test
    public void buttonsReachTheirScreensAndBack() {
        assertEquals("home", activity.currentScreen);
        // Each row holds the expected result first, then the labels pressed in order from home.
        // For example, the row ending in "Más opciones", "‹ Volver" expects Back to return to
        // "settings".
        String[][] routes = {
            {"social", "Más ayudas", "Avisos de mensajes"},
            {"review", "Más ayudas", "Revisar un texto de otra app"},
            {"call-help", "Más ayudas", "Me están llamando"},
            {"money", "Más ayudas", "Me piden dinero"},
            {"com.jalnobex.app.FamilyActivity", "Más ayudas", "Contacto de confianza"},
            {"storage", "Más ayudas", "Espacio y batería"},
            {"status", "Más ayudas", "Comprobar mi Escudo y batería"},
            {"com.jalnobex.app.ExtendedActivationActivity", "Más ayudas", "Preparar mensajes y reinicios"},
            {"calls", "Más ayudas", "Filtro de llamadas"},
            {"review-tools", "Más ayudas", "Revisar un mensaje o archivo"},
            {"trust-tools", "Más ayudas", "Pausa y verifica · dinero e identidad"},
            {"com.jalnobex.app.StartupActivity", "Más ayudas", "Revisión al reiniciar"},
            {"com.jalnobex.app.GuardToolsActivity:incident", "Más ayudas", "Si ya ha ocurrido"},
            {"settings", "Más ayudas", "Ajustes y administración"},
            {"permissions", "Más ayudas", "Ajustes y administración", "Permisos y avisos"},
            {"more", "Más ayudas", "Ajustes y administración", "Más opciones"},
            {"attention", "Más ayudas", "Ajustes y administración", "Un rato de tranquilidad"},
            {"settings", "Más ayudas", "Ajustes y administración", "Más opciones", "‹ Volver"},
            {"com.jalnobex.app.ActivationActivity", "Más ayudas", "Filtro de llamadas", "Activar paso a paso"},
            {"call-help", "Más ayudas", "Filtro de llamadas", "Me están llamando · necesito ayuda"},
            {"permissions", "Más ayudas", "Filtro de llamadas", "Configurar mis avisos"},
            {"home", "Más ayudas", "Filtro de llamadas", "‹ Volver al inicio"},
            {"com.jalnobex.app.AccountsActivity", "Mis cuentas"},
            {"com.jalnobex.app.ActivationActivity", "Activar protección"},
            {"social", "Avisos de mensajes"},
        };
        for (String[] route : routes) {
            String[] labels = new String[route.length - 1];
            System.arraycopy(route, 1, labels, 0, labels.length);
            // Routes starting with "Avisos de mensajes" go through social(). The message joins the
            // labels with arrows so a failure names its route.
            assertEquals(String.join(" → ", labels), route[0], labels[0].equals("Avisos de mensajes") ? social() : go(labels));
        }
        go("Volver a IxteRen");
        // This label finishes MainActivity instead of showing another screen.
        assertTrue(activity.isFinishing());

        // A new activity is built because the previous one is already finishing.
        MainActivity chat = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(chat.content, "Protección automática del chat");
        Intent ixteren = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.ixteren.mobile.MainActivity.class.getName(), ixteren.getComponent().getClassName());
        assertEquals("https://chat.example/genesis-auto.html", ixteren.getStringExtra("vobix_url"));
        assertTrue(chat.isFinishing());
    }

    /** The home row "Avisos de mensajes" is a row, not a button. */
    private String social() {
        activity.showHomeScreen();
        // Child 3 of the home content is that row, so reordering the home layout breaks this
        // index.
        activity.content.getChildAt(3).performClick();
        return activity.currentScreen;
    }
}
