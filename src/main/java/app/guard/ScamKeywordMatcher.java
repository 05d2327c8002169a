/*
 * Regular expressions for Spanish and English scam cues: gift cards, codes, requests to send, buy
 * or pay, secrecy pressure and invented fees. A helper ignores matches that follow a negation. The
 * patterns are lowercase, unaccented and compiled without case-insensitive flags, so text must
 * already be lowercased and stripped of accents, as in codigos rather than Códigos.
 */
package app.guard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScamKeywordMatcher {

  public static final Pattern giftCardPattern =
      Pattern.compile(
          "\\b(tarjetas? (?:de )?regalo|gift ?cards?|google\\s*play|itunes|paysafecard)\\b");

  public static final Pattern brandPattern =
      Pattern.compile("\\b(apple|steam|amazon|playstation|xbox)\\b");

  public static final Pattern cardWordPattern =
      Pattern.compile("\\b(tarjetas?|cards?|cupones?|vales?|saldo|recargas?)\\b");

  public static final Pattern codePattern =
      Pattern.compile(
          "\\b(codigos?|pin|numeros?|foto(?:grafia)?s?|capturas?|reverso|dorso|rascado|codes?|pictures?|photos?)\\b");

  public static final Pattern sendVerbPattern =
      Pattern.compile(
          "\\b(enviame|enviarme|envia|envies|mandame|mandarme|manda|mandes|"
              + "pasame|pasarme|pasa|pases|comparte|comparteme|compartirme|"
              + "compartas|dime|dictame|dicta|leeme|muestrame|muestra|muestres|"
              + "ensename|send|share|give)\\b");

  public static final Pattern buyVerbPattern =
      Pattern.compile(
          "\\b(compra|comprame|compras|recarga|(?:tienes que|debes|puedes) "
              + "(?:comprar|comprarme|recargar)|buy|purchase)\\b");

  public static final Pattern payVerbPattern =
      Pattern.compile(
          "\\b(paga|pagame|abona|deposita|ingresa|(?:tienes que|debes|puedes) "
              + "(?:pagar|abonar|depositar|ingresar)|pay)\\b");

  public static final Pattern secrecyPattern =
      Pattern.compile(
          "\\b(no se lo (?:digas|cuentes) a nadie|secreto|"
              + "si me (?:amas|quieres)|demuestra(?:me)? (?:tu amor|que me quieres)|"
              + "urgente|hoy mismo|ahora mismo|no puedo verte|para (?:ir a )?verte)\\b");

  public static final Pattern feePattern =
      Pattern.compile(
          "\\b(impuestos?|multa|fianza|hospital|operacion|billete|vuelo|aduana|"
              + "permiso militar|desbloquear (?:mi |tu |la )?cuenta|liberar (?:el |un )?premio|"
              + "taxes|bail)\\b");

  /**
   * Matches a negation word followed by up to three more words that run to the end of the checked
   * text. The word class is ASCII-only by default, so an accented word in between breaks the
   * chain.
   */
  public static final Pattern negationPattern =
      Pattern.compile("\\b(no|nunca|jamas|not|never|don't)\\s+(?:\\w+\\s+){0,3}$");

  /**
   * Returns true at the first match whose preceding 45 characters do not end in a negation.
   * Returns false when there is no match or every match is negated. In "no me mandes codigos" the
   * prefix "no me mandes " is a negation plus two words, so that codePattern match is skipped.
   */
  public static boolean containsUnnegatedMatch(String input, Pattern keyword) {
    Matcher matcher = keyword.matcher(input);
    while (matcher.find()) {
      String prefix =
          input.substring(
              Math.max(0, matcher.start() - 45),
              matcher.start());
      if (!negationPattern.matcher(prefix).find()) {
        return true;
      }
    }
    return false;
  }
}
