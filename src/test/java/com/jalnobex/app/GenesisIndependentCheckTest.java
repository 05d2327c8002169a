/*
 * Plays a money-request check between two linked phones inside one test process. TwoPhones
 * switches which phone is active, and each side's IndependentActivity is driven by pressing
 * labels. A fixes its request and shares a commit text. B pastes it, either declares its own data
 * or denies the request, passes its credential and shares an answer. A then pastes the answer and
 * reads the verdict.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static com.jalnobex.app.TwoPhones.pasteCode;
import static com.jalnobex.app.TwoPhones.root;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** Génesis Verifica (EG2) between two linked phones played in turn. */
@RunWith(RobolectricTestRunner.class)
public class GenesisIndependentCheckTest {
    /**
     * Holds both phones. use(...) must come before touching that phone's activity, because each
     * activity is built while its phone is selected.
     */
    private final TwoPhones phones = new TwoPhones();
    private IndependentActivity phoneA;
    private IndependentActivity phoneB;

    @Before
    public void setUp() {
        TwoPhones.prepare();
        // Both phones are linked before either activity is built.
        phones.linkBoth();
        phoneA = Robolectric.buildActivity(IndependentActivity.class).setup().get();
        phones.use(phones.b);
        phoneB = Robolectric.buildActivity(IndependentActivity.class).setup().get();
    }

    /** A fixes what it was asked for and shares the commit; B answers it (amount null: denies). */
    private String answerFromB(String amount) {
        phones.use(phones.a);
        press(root(phoneA), "Me están pidiendo dinero · comprobar");
        TwoPhones.type(phoneA, "CUENTA PRUEBA A", "800", "EUR");
        // A fixes its request as "CUENTA PRUEBA A", 800 EUR, confirmed through a dialog.
        press(root(phoneA), "Revisar y fijar mi petición");
        TwoPhones.confirmDialog();
        press(root(phoneA), "Compartir consulta");
        String commit = TwoPhones.sharedText(phoneA);

        phones.use(phones.b);
        press(root(phoneB), "He recibido una consulta o respuesta");
        pasteCode(phoneB, commit);
        if (amount == null) {
            press(root(phoneB), "No he pedido dinero");
        } else {
            press(root(phoneB), "Sí · escribir mis propios datos");
            // B types its own data separately. The "800,00" and "eur" of the matching test must
            // still equal A's 800 EUR.
            TwoPhones.type(phoneB, "CUENTA PRUEBA A", amount, "eur");
            press(root(phoneB), "Revisar mi declaración");
        }
        TwoPhones.confirmDialog();
        // B's credential is asked for after the confirm dialog and before its answer can be
        // shared.
        TwoPhones.passCredential(phoneB);
        press(root(phoneB), "Compartir mi respuesta");
        String answer = TwoPhones.sharedText(phoneB);
        press(root(phoneB), "Terminar");

        phones.use(phones.a);
        pasteCode(phoneA, answer);
        String result = text(root(phoneA));
        // Both sides press Terminar, so a second answerFromB in the same test starts from each
        // phone's first screen.
        press(root(phoneA), "Terminar");
        return result;
    }

    @Test
    public void matchingDeclarationsMatch() {
        assertTrue(answerFromB("800,00").contains("Los datos coinciden"));
    }

    @Test
    public void differentAmountIsAMismatchAndDenialIsDenied() {
        String different = answerFromB("850");
        assertTrue(different.contains("Los datos NO coinciden"));
        assertTrue(different.contains("Importe: 850 EUR"));
        // A denial produces its own verdict text, separate from the match and mismatch wording.
        assertTrue(answerFromB(null).contains("Tu contacto dice: NO he pedido dinero"));
    }
}
