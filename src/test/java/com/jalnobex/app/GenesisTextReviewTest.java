/*
 * Follows text shared into the main screen through review and the saving of an encrypted summary.
 * It then lists, exports and deletes the saved summaries, and separately checks harmless, blank
 * and disabled reviews. Each test starts the main activity with an ACTION_SEND intent, which opens
 * the review screen with the shared text. The export and the management step are completed by
 * calling onActivityResult by hand with the result the picker or the credential check would
 * return. Text shared in a recognised code format goes to another screen instead.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Shared text → Revisar → verdict; encrypted summary, history, export and delete. */
@RunWith(RobolectricTestRunner.class)
public class GenesisTextReviewTest {
    /**
     * Combines urgency, a blocked-account claim, a link to a raw IP address and a payment request,
     * so the review finds details to flag.
     */
    private static final String SCAM = "URGENTE: tu cuenta del banco Santander está bloqueada. Verifica ahora mismo en http://192.168.1.7/login y paga la tasa.";

    @Before
    public void keys() {
        GenesisViews.prepare();
    }

    private MainActivity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Robolectric.buildActivity(MainActivity.class, send).setup().get();
    }

    @Test
    public void reviewSaveHistoryExportAndDelete() throws Exception {
        MainActivity activity = share(SCAM);
        assertEquals("review", activity.currentScreen);
        press(activity.content, "Revisar");
        String verdict = activity.hintView.getText().toString();
        assertTrue(verdict, verdict.startsWith("Hay detalles que revisar"));
        assertTrue(verdict.contains("• Un enlace usa una dirección IP en lugar de un nombre de dominio."));
        press(activity.content, "Guardar resumen de esta revisión");
        assertEquals("Resumen cifrado guardado en este teléfono.", ShadowToast.getTextOfLatestToast());
        // Read as ISO-8859-1 so every byte maps to one character and encrypted bytes cannot cause
        // a decoding error.
        String stored = new String(Files.readAllBytes(activity.summaryStore.file.toPath()), StandardCharsets.ISO_8859_1);
        // The type word that appears in the export is absent from the stored file, showing the
        // summary is not kept as readable text.
        assertFalse(stored.contains("revision"));

        activity.showSettingsScreen();
        press(activity.content, "Más opciones");
        press(activity.content, "Mis revisiones guardadas");
        assertTrue(text(activity.content).contains("Revisión de texto"));
        press(activity.content, "Exportar resúmenes");
        GenesisViews.confirm();
        // The confirmation opens a picker for a new document; the test then answers it itself.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri target = Uri.parse("content://documentos/Genesis_Revisiones.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers an output stream for the chosen URI so the export written there can be read
        // back.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        // Delivers the picked URI under request code 32, which the screen must treat as the export
        // pick for the file to be written.
        activity.onActivityResult(32, Activity.RESULT_OK, new Intent().setData(target));
        JSONObject export = new JSONObject(out.toString("UTF-8"));
        // The exported entry carries its type in readable JSON, so the export holds the decrypted
        // summary.
        assertEquals("revision", export.getJSONArray("revisiones").getJSONObject(0).getString("tipo"));

        // Makes the device report a secure lock screen; the credential result is then delivered by
        // hand under request code 31 before deleting.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        activity.showSettingsScreen();
        press(activity.content, "Más opciones");
        press(activity.content, "Administrar este teléfono");
        activity.onActivityResult(31, Activity.RESULT_OK, null);
        press(activity.content, "Borrar mis resúmenes");
        GenesisViews.confirm();
        // After deletion no entries remain to read.
        assertEquals(0, activity.summaryStore.readEntries().length());
    }

    @Test
    public void harmlessEmptyAndDisabledReviews() {
        MainActivity activity = share("Hola, nos vemos mañana a las cinco en la plaza.");
        press(activity.content, "Revisar");
        assertTrue(activity.hintView.getText().toString().startsWith("Sin señales en estas reglas"));

        // Whitespace only counts as empty, below the 1-character minimum.
        activity.reviewInput.setText("   ");
        press(activity.content, "Revisar");
        assertEquals("Escribe o comparte entre 1 y 10.000 caracteres.", activity.hintView.getText().toString());

        // With the review setting off, the review screen shows its disabled notice instead.
        activity.localSettings.edit().putBoolean("review", false).commit();
        activity.showReviewScreen();
        assertTrue(text(activity.content).contains("Revisión desactivada"));
    }

    @Test
    public void codesGoToTheirProtocolScreens() {
        // Surrounding spaces are trimmed before the prefix is recognised, and the code opens
        // IndependentActivity rather than being reviewed.
        MainActivity activity = share("  EG2.abc ");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndependentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("EG2.abc", started.getStringExtra("independent_code"));
    }
}
