/*
 * Collects PayPal regexes as shared constants: a topic check, request verbs, and cue groups for
 * friends-and-family payments, purchases, sales, screenshots, claimed payments, fees, unlocking
 * and urgency. No method here combines them. All assume lowercase, accent-free input, because no
 * pattern sets a case-insensitive flag.
 */
package app.guard;

import java.util.regex.Pattern;

/** Patterns of risky PayPal requests. The text must be lowercased and without accents. */
public abstract class PaypalScanner {
    /**
     * The optional space matches both "paypal" and "pay pal".
     */
    public static final Pattern topicPattern = Pattern.compile("\\bpay ?pal\\b");

    public static final Pattern requestPattern = Pattern.compile(
            "\\b(pagame|paga|pagar|envia|enviame|manda|mandame|transfiere|transfiereme|usa|elige|selecciona|marca|hazme|haz|mira|revisa|confirma)\\b");

    /**
     * Holds the same Pattern object as ScamPatterns, so both always test identical negation
     * wording.
     */
    public static final Pattern negationPattern = ScamPatterns.negationPattern;

    public static final Pattern friendsFamilyPattern = Pattern.compile(
            "(amigos y (familiares|familia)|friends (and|&) family|\\bf&f\\b|entre amigos)");

    public static final Pattern purchasePattern = Pattern.compile(
            "\\b(compra|comprar|comprado|compro|producto|pedido|articulo|envio)\\b");

    public static final Pattern salePattern = Pattern.compile(
            "\\b(vendo|vendes|venta|vender|anuncio|wallapop|vinted|milanuncios)\\b");

    public static final Pattern screenshotPattern = Pattern.compile(
            "\\b(captura|pantallazo|screenshot|comprobante|justificante|correo|email)\\b");

    public static final Pattern proofPattern = Pattern.compile(
            "\\b(ya te he pagado|ya pague|te he pagado|te he enviado|pago (realizado|enviado|completado|retenido)|dinero retenido|fondos retenidos)\\b");

    public static final Pattern feePattern = Pattern.compile(
            "\\b(tasa|comision|cargo|cuenta (business|premium|de empresa)|actualizar (tu )?cuenta)\\b");

    public static final Pattern unlockPattern = Pattern.compile(
            "\\b(desbloquear|liberar|recibir (el|tu) (dinero|pago)|cobrar)\\b");

    public static final Pattern urgencyPattern = Pattern.compile(
            "\\b(urgente|ahora mismo|hoy mismo|inmediatamente|cuanto antes|rapido)\\b");
}
