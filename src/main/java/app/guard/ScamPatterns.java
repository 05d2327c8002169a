/*
 * Holds Spanish text patterns for spotting likely scam messages. There is a pattern for words that
 * ask the reader to send, pay, share or install something, a pattern for a negation just before
 * the end of a text, and a table of scam categories. Each table row has five entries: a category
 * key, three regular expressions and the warning text for that category. The patterns are written
 * in lowercase without accents, so they match only text in that form.
 */
package app.guard;

import java.util.regex.Pattern;

public abstract class ScamPatterns {
    /**
     * Matches one request verb as a whole word, such as pasame or dictame, or a modal phrase such
     * as tienes que pagar.
     */
    public static final Pattern requestPattern = Pattern.compile("\\b(envia|enviame|envies|manda|mandame|pasame|pasa|pases|dime|digame|dicte|dictame|dicta|facilita|faciliteme|facilite|reenvia|reenviame|reenvies|reenvialo|reenviamelo|paga|abona|ingresa|transfiere|invierte|compra|instala|descarga|comparte|compartas|(?:debes|tienes que|puedes) (?:pagar|enviar|invertir|ingresar|instalar))\\b");
    /**
     * Anchored at the end, it matches no, nunca or jamas followed by at most three words, each
     * with trailing whitespace. For example, yo nunca te matches when it ends in a space, but
     * nunca te pido does not, because pido has no space after it.
     */
    public static final Pattern negationPattern = Pattern.compile("\\b(no|nunca|jamas)\\s+(?:\\w+\\s+){0,3}$");

    /**
     * Seven rows use six keys, because two rows share investment with the same warning: one row
     * covers guaranteed returns and the other covers paying to release funds. In the shop row, the
     * second pattern allows up to 30 characters between a word like solo and the payment method.
     */
    public static final String[][] categories = new String[][]{{"family", "\\b(mama|papa|madre|padre|hijo|hija|abuelo|abuela|nieto|nieta)\\b", "\\b(nuevo numero|numero nuevo|roto|robado|perdido|rompio|cambie)\\b", "\\b(bizum|dinero|transferencia|euros|pago)\\b", "Posible familiar suplantado. Comprueba la petición llamando al número que ya tenías guardado antes de enviar dinero."}, {"bank", "\\b(banco|bbva|santander|caixabank|gestor bancario)\\b", "\\b(codigo|pin|clave|sms|otp)\\b", "\\b(cancelar|anular|transferencia|robo|robando|bloqueo|seguridad|cuenta)\\b", "Posible petición de códigos bancarios. No dictes claves ni códigos; termina la llamada y contacta con tu banco por su app o número oficial."}, {"shop", "\\b(descuento|oferta|liquidacion|chollo|rebaja)\\b", "\\b(solo|unicamente|exclusivamente)\\b.{0,30}\\b(transferencia|bizum|bitcoin|cripto)\\b", "\\b(tienda|compra|producto|pedido|oficial)\\b", "Oferta con un medio de pago impuesto. Comprueba la dirección y la identidad de la tienda por otra vía antes de pagar; este aviso no certifica al vendedor."}, {"parcel", "\\b(correos|dhl|seur|paquete|mensajeria)\\b", "\\b(no (?:hemos |ha |se ha |pudo |ha sido |hemos podido )?(?:podido )?entregar|entrega fallida|retenido|direccion incorrecta|falta de pago|tasas|aduana)\\b", "\\b(tarjeta|tasas|pago|datos|apk|aplicacion|enlace)\\b", "Posible aviso de entrega falso. Consulta el envío desde la web o app oficial del transportista; no pagues tasas ni instales apps desde ese mensaje."}, {"investment", "\\b(invierte|inversion|bitcoin|cripto|criptomonedas|rentabilidad|beneficios|ganancias|trading)\\b", "\\b(garantizad[oa]s?|sin riesgo|sin riesgos|duplicar|duplica|asegurad[oa]s?)\\b", "\\b(euros|dinero|deposito|invierte|ingresa|rentabilidad|ganancias|beneficios)\\b", "Promete ganancias garantizadas o exige dinero para retirar una inversión. Detente y verifica la entidad en el supervisor oficial; no pagues otra cantidad para desbloquear fondos."}, {"investment", "\\b(inversion|bitcoin|cripto|criptomonedas|trading|beneficios|ganancias)\\b", "\\b(retirar|desbloquear|liberar|recuperar)\\b", "\\b(tasa|impuesto|comision|deposito|fianza|pago)\\b", "Promete ganancias garantizadas o exige dinero para retirar una inversión. Detente y verifica la entidad en el supervisor oficial; no pagues otra cantidad para desbloquear fondos."}, {"account", "\\b(codigo|pin|clave|otp)\\b", "\\b(whatsapp|verificacion|por error|seis digitos|6 digitos|recuperacion)\\b", "\\b(codigo|sms|pin|clave)\\b", "Posible robo de una cuenta. No reenvíes ni dictes códigos de acceso, aunque te los pida un contacto conocido o diga que llegaron por error."}};
}
