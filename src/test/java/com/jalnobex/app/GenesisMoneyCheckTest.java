/*
 * Checks the IBAN comparison screen reached through the money-help menu. compare() builds a fresh
 * MainActivity, types both IBANs, presses compare and returns the activity so tests can read
 * hintView and lastSummary. Equal IBANs with different spacing and case match. A different valid
 * IBAN counts one signal, and a wrong check digit gives an error and no summary.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Comparar dos cuentas" compares two typed account numbers. */
@RunWith(RobolectricTestRunner.class)
public class GenesisMoneyCheckTest {
    @org.junit.Before
    public void install() {
        GenesisViews.prepare();
    }

    /**
     * Each call builds its own activity, so earlier comparisons leave no summary behind. The
     * "destination" assert confirms the route was reached.
     */
    private MainActivity compare(String expected, String current) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity.content, "Más ayudas");
        press(activity.content, "Me piden dinero");
        press(activity.content, "Comparar dos cuentas");
        assertEquals("destination", activity.currentScreen);
        activity.expectedIbanInput.setText(expected);
        activity.currentIbanInput.setText(current);
        press(activity.content, "Comparar ahora");
        return activity;
    }

    @Test
    public void comparesTwoAccounts() {
        // Spaces and letter case are ignored, so "ES91 2100 …" equals "es9121000418…".
        MainActivity same = compare("ES91 2100 0418 4502 0005 1332", "es9121000418450200051332");
        assertTrue(same.hintView.getText().toString().startsWith("Los dos IBAN coinciden."));
        assertEquals(true, same.lastSummary.optBoolean("iban_coinciden"));

        MainActivity other = compare("ES91 2100 0418 4502 0005 1332", "GB82 WEST 1234 5698 7654 32");
        assertTrue(other.hintView.getText().toString().startsWith("Los IBAN son diferentes."));
        assertEquals(1, other.lastSummary.optInt("senales"));
    }

    @Test
    public void rejectsAWrongCheckDigitAndKeepsNoSummary() {
        // Only the check digits change, 91 to 92, which makes the current IBAN invalid. The
        // comparison stops with an error and lastSummary stays null.
        MainActivity bad = compare("ES91 2100 0418 4502 0005 1332", "ES92 2100 0418 4502 0005 1332");
        assertEquals("El dígito de control del IBAN no coincide.", bad.hintView.getText().toString());
        assertNull(bad.lastSummary);
    }
}
