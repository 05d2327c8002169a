/*
 * Runs the EG1 trusted-contact flow between two phones that TwoPhones plays in turn, swapping each
 * phone's keystore contents and family preferences when switching. After both phones link, A
 * prepares and shares a request. In one test B verifies the request and answers it, and A checks
 * the answer. In the other, B refuses a copy with one character changed.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static com.jalnobex.app.TwoPhones.pasteCode;
import static com.jalnobex.app.TwoPhones.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.guard.GuardUtils;

/** Trusted contact EG1 between two phones played in turn. */
@RunWith(RobolectricTestRunner.class)
public class GenesisTrustedContactTest {
    /**
     * Holds both phones' stored state; the activity fields are filled by linkAndRequest.
     */
    private final TwoPhones phones = new TwoPhones();
    private FamilyActivity phoneA;
    private FamilyActivity phoneB;

    @Before
    public void setUp() {
        TwoPhones.prepare();
    }

    /** Both phones exchange link codes, compare and link; A then prepares a request and shares it. */
    private String linkAndRequest() {
        phones.linkBoth();
        phoneA = phones.familyA;
        phoneB = phones.familyB;
        // Beto is the name A gave B's link code when linking.
        assertTrue(text(root(phoneA)).contains("Contacto vinculado: Beto"));
        press(root(phoneA), "Volver");
        press(root(phoneA), "Preparar una petición");
        TwoPhones.type(phoneA, "Beto", "CUENTA PRUEBA A", "800 EUR", "Alquiler");
        press(root(phoneA), "Revisar antes de compartir");
        TwoPhones.confirmDialog();
        press(root(phoneA), "Compartir con mi contacto");
        String request = TwoPhones.sharedText(phoneA);
        assertTrue(request.startsWith("EG1.Q."));
        // Swaps in B's keys and preferences before using B's screen, which stays built from the
        // linking step.
        phones.use(phones.b);
        press(root(phoneB), "Volver");
        press(root(phoneB), "He recibido una petición o código");
        return request;
    }

    @Test
    public void linkedPhonesVerifyARequestAndItsAnswer() {
        String request = linkAndRequest();
        pasteCode(phoneB, request);
        String shown = text(root(phoneB));
        // Ana is the name B gave A's link code, so B identifies the sender through that link.
        assertTrue(shown.contains("Proviene del teléfono vinculado como Ana"));
        assertTrue(shown.contains("Destino: CUENTA PRUEBA A"));
        assertTrue(shown.contains("Importe: 800 EUR"));

        press(root(phoneB), "Sí, reconozco estos datos");
        TwoPhones.confirmDialog();
        TwoPhones.passCredential(phoneB);
        press(root(phoneB), "Compartir mi respuesta");
        String answer = TwoPhones.sharedText(phoneB);

        // Back to A, whose stored state is needed to check B's answer.
        phones.use(phones.a);
        pasteCode(phoneA, answer);
        assertTrue(text(root(phoneA)).contains("Tu contacto reconoce esta petición"));
    }

    @Test
    public void changedByteInARequestIsRefused() {
        String request = linkAndRequest();
        // Index 12 lies after the six-character "EG1.Q." prefix, inside the code body; 'A' becomes
        // 'B' and any other character becomes 'A', so the character always changes.
        char c = request.charAt(12);
        pasteCode(phoneB, request.substring(0, 12) + (c == 'A' ? 'B' : 'A') + request.substring(13));
        // The refusal uses the generic invalid-code message, and none of the request's details are
        // shown.
        assertEquals(GuardUtils.invalidCodeError().getMessage(), TwoPhones.dialogMessage());
        assertTrue(!text(root(phoneB)).contains("CUENTA PRUEBA A"));
    }
}
