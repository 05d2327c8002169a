/*
 * Checks ScamAnalyzer.analyzeText. Each kind of scam text must yield a warning that starts with a
 * given phrase. Links are counted and their problems warned about. Ordinary and negated texts are
 * not suspicious, and texts over 10,000 characters are refused with IllegalArgumentException.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import analysis.AnalysisResult;

import org.junit.Test;

/** The text review's rules: which texts are flagged, with which reasons. */
public class ScamAnalyzerTest {
    private static boolean says(String text, String start) {
        // True when any warning starts with the prefix. Warnings go on after their opening phrase,
        // so a prefix is enough to tell the kind.
        for (String w : ScamAnalyzer.analyzeText(text).warnings) if (w.startsWith(start)) return true;
        return false;
    }

    @Test
    public void flagsEachKindOfScam() {
        assertTrue(says("Mamá, se me ha roto el móvil, este es mi número nuevo. Hazme un bizum de 300 euros.", "Posible suplantación de identidad"));
        assertTrue(says("Te ofrecemos un trabajo desde casa: recibirás transferencias en tu cuenta y te quedas con un 10% de comisión, luego reenvías el resto.", "El texto podría pedir usar tu cuenta como intermediaria"));
        assertTrue(says("Ya te he pagado por PayPal, mira la captura del pago realizado.", "Petición de PayPal con señales de riesgo"));
        assertTrue(says("Compra una tarjeta regalo de Steam y mándame una foto del reverso, es urgente.", "Pide códigos o imágenes de tarjetas regalo"));
        assertTrue(says("Hola, soy tu gestor del banco BBVA, dime el código que te llega por SMS para cancelar la transferencia.", "Posible petición de códigos bancarios"));
        assertTrue(says("Descarga la app en https://bit.ly/abc123", "Un enlace está acortado"));
        assertTrue(says("Abre intent://pago#Intent;end", "Contiene una dirección que puede pedir abrir una app"));
        AnalysisResult links = ScamAnalyzer.analyzeText("Mira http://a.example y https://b.example/app.apk");
        // Both links are counted although each raises a different warning: plain HTTP, and an .apk
        // installer.
        assertEquals(2, links.linkCount);
        assertTrue(links.warnings.contains("Hay un enlace HTTP: su conexión no usa HTTPS."));
        assertTrue(links.warnings.contains("Un enlace apunta a un instalador o perfil; comprueba su origen antes de instalar."));
    }

    @Test
    public void leavesHarmlessAndNegatedTextsAlone() {
        // A repayment that names a payment service, with no other risk sign, is not flagged.
        assertFalse(ScamAnalyzer.analyzeText("Te devuelvo lo de la cena por PayPal esta noche.").isSuspicious());
        // The gift-card phrase under "nunca" is negated, so urgency alone does not flag it.
        assertFalse(ScamAnalyzer.analyzeText("Es urgente: nunca compra tarjetas regalo para nadie.").isSuspicious());
        // 10,001 characters, one more than 10,000.
        assertThrows(IllegalArgumentException.class, () -> ScamAnalyzer.analyzeText("a".repeat(10_001)));
    }
}
