/*
 * Opens three lab screens from MainActivity's help menu and checks their output: the self-test lab
 * with its result lines and copy button, the proposal catalog with paging and search, and the
 * layer-defence simulation texts. fromHelp presses the menu path and returns the intent
 * MainActivity started, which each test uses to build the target activity. waitFor polls until
 * work that finishes off the main thread has updated the views.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.KeyStoreStandIn;

/** The lab self-tests, the proposal catalog and the layer-defence lab. */
@RunWith(RobolectricTestRunner.class)
public class GenesisLabScreensTest {
    /** Android grants this normal permission at install; Robolectric needs it granted. */
    @Before
    public void grantOverlayHiding() {
        // GenesisGuardToolsTest also calls this through a new instance in its own setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
    }


    /** Opens "Ayuda y pruebas" (settings → more options → help) and presses one of its buttons. */
    static Intent fromHelp(String label) {
        // Every call builds its own MainActivity, and the started intent is read from that
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main.content, "Más ayudas");
        press(main.content, "Ajustes y administración");
        press(main.content, "Más opciones");
        // Labels starting "Voz privada" sit directly on the "Más opciones" screen, so the help
        // submenu is not opened for them.
        if (!label.startsWith("Voz privada")) press(main.content, "Ayuda y propuestas");
        press(main.content, label);
        // The result is null if the press started nothing. Callers pass it straight to
        // buildActivity.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Polls up to 600 times with 25 ms sleeps, about 15 seconds, idling the main looper each time
     * so posted results reach the views. The final assert fails the test if the condition never
     * became true.
     */
    static void waitFor(Activity activity, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void labShowsEveryCheckResult() throws Exception {
        // Installed before LabActivity is built and run.
        KeyStoreStandIn.install();
        LabActivity lab = Robolectric.buildActivity(LabActivity.class, fromHelp("Probar las protecciones · datos ficticios")).setup().get();
        // Copy stays disabled until a run has produced a result.
        assertTrue(!lab.copyButton.isEnabled());
        lab.runButton.performClick();
        assertEquals("Ejecutando pruebas con datos ficticios…", lab.statusView.getText().toString());
        // A non-null lastResult marks the end of the run.
        waitFor(lab, () -> lab.lastResult != null);
        String[] lines = lab.resultView.getText().toString().split("\n");
        int total = lines.length;
        // The run must report more than 20 checks. Every line is either passed or failed.
        assertTrue(total > 20);
        int failed = 0;
        for (String line : lines) {
            assertTrue(line, line.startsWith("✓ Superada · ") || line.startsWith("✗ FALLA · "));
            if (line.startsWith("✗")) failed++;
        }
        // The summary wording depends on the failure count. For example, 25 lines with 2 failures
        // expects "Fallan 2 de 25 pruebas.", and the clipboard then starts "Pruebas de Génesis: 23
        // de 25".
        assertEquals(failed == 0 ? "Todas las pruebas superadas (" + total + ")." : "Fallan " + failed + " de " + total + " pruebas.", lab.statusView.getText().toString());
        lab.copyButton.performClick();
        ClipboardManager clipboard = lab.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Pruebas de Génesis: " + (total - failed) + " de " + total));
    }

    @Test
    public void catalogListsTheShippedProposalsAndFindsOne() throws Exception {
        ProposalCatalogActivity catalog = Robolectric.buildActivity(ProposalCatalogActivity.class, fromHelp("Ver propuestas futuras")).setup().get();
        waitFor(catalog, () -> catalog.results != null);
        // There are 12 entries with 10 per page, so the first page reads 1–10. After two presses
        // of "Siguientes ›" the status reads 11–12.
        assertEquals(12, catalog.entries.length());
        assertEquals("Propuestas 1–10 de 12.", catalog.statusView.getText().toString());
        assertTrue(text(catalog.listView).startsWith("Nº 1 · Aviso al pegar un IBAN nuevo\n"));
        press(catalog.content, "Siguientes ›");
        press(catalog.content, "Siguientes ›");
        assertEquals("Propuestas 11–12 de 12.", catalog.statusView.getText().toString());

        // A search for "7" must narrow the results to exactly entry 7.
        catalog.searchInput.setText("7");
        press(catalog.content, "Buscar");
        waitFor(catalog, () -> catalog.results.size() == 1);
        assertTrue(text(catalog.listView).startsWith("Nº 7 · Frases de identidad por voz\nPracticar"));
        // The padded query "  QR " still finds exactly one proposal, number 3.
        catalog.searchInput.setText("  QR ");
        press(catalog.content, "Buscar");
        waitFor(catalog, () -> catalog.statusView.getText().toString().equals("Propuestas 1–1 de 1."));
        assertTrue(text(catalog.listView).startsWith("Nº 3 · "));
    }

    @Test
    public void layerDefenceRunsItsSimulation() {
        LayerDefenseActivity lab = Robolectric.buildActivity(LayerDefenseActivity.class, fromHelp("Defensa por capas · laboratorio")).setup().get();
        // Each button replaces the statusView text with its own scenario result.
        press(lab.content, "Simular una corrección");
        assertTrue(lab.statusView.getText().toString().startsWith("SIMULACIÓN · corrección incompleta\n\nLa propuesta no supera el control"));
        press(lab.content, "Texto manipulado por sí solo");
        assertTrue(lab.statusView.getText().toString().contains("Capas afectadas: entrada, análisis, herramientas de IA\nCapas intactas: credenciales, actualizaciones, bus de señales"));
        press(lab.content, "Credenciales expuestas");
        // With exposed credentials, no layer is listed as intact.
        assertTrue(lab.statusView.getText().toString().endsWith("Capas intactas: ninguna"));
    }
}
