/*
 * Checks a message of up to 10,000 characters for scam signs and returns the collected Spanish
 * warnings together with the number of http or https links. analyzeText runs separate detectors in
 * a fixed order: link structure, money mule, gift card, PayPal, category rules, hidden characters,
 * link details, Spanish keyword heuristics, and romance or extortion. Each detector appends to one
 * ordered list through addUnique, so a message repeated by two detectors appears once. Most
 * detectors first fold the text by Unicode normalization, removal of marks and format characters,
 * and lowercasing, so accents and invisible characters cannot split keywords. validateIban stands
 * apart and checks the shape and mod-97 check digits of an IBAN.
 */
package app.guard;

import java.net.URI;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analysis.AnalysisResult;

public abstract class ScamAnalyzer {
    /**
     * Matches http or https followed by any run of characters other than whitespace, angle
     * brackets or a double quote, so trailing punctuation is swallowed and has to be stripped
     * where links are counted.
     */
    public static final Pattern urlPattern = Pattern.compile("(?i)https?://[^\\s<>\\\"]+");

    /**
     * Keeps first-insertion order; contains is a linear equality scan, so only exact duplicate
     * strings are dropped.
     */
    public static void addUnique(String warning, ArrayList<String> warnings) {
        if (!warnings.contains(warning)) {
            warnings.add(warning);
        }
    }

    public static String validateIban(String value) {
        // Rejects null, more than 100 characters, or anything besides ASCII letters, digits and
        // whitespace before any normalizing, so accented or invisible characters fail with the
        // first message.
        if (value == null || value.length() > 100 || !value.matches("[A-Za-z0-9 \\t\\r\\n]*")) {
            throw new IllegalArgumentException(
                    "IBAN no válido: utiliza solo letras y números sin caracteres ocultos.");
        }
        // After whitespace is removed and the text uppercased, the shape is two letters, two
        // digits and 11 to 30 alphanumerics, which is 15 to 34 characters in all.
        String s = value.replaceAll("[ \\t\\r\\n]", "").toUpperCase(Locale.ROOT);
        if (!s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
            throw new IllegalArgumentException("Revisa las letras, los números y la longitud del IBAN.");
        }
        // Mod-97 check: the first four characters move to the end, letters become A=10 to Z=35 (c
        // - 55) and digits 0 to 9 (c - 48), and the remainder is carried step by step, times 100
        // for a two-digit letter and times 10 for a digit, so no big integer is needed;
        // GB82WEST12345698765432 becomes WEST12345698765432GB82 and leaves 1.
        String moved = s.substring(4) + s.substring(0, 4);
        int checksum = 0;
        for (char c : moved.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                checksum = (checksum * 100 + (c - 55)) % 97;
            } else {
                checksum = (checksum * 10 + (c - 48)) % 97;
            }
        }
        // Only remainder 1 passes, and the caller gets the cleaned uppercase form rather than the
        // input.
        if (checksum != 1) {
            throw new IllegalArgumentException("El dígito de control del IBAN no coincide.");
        }
        return s;
    }

    public static AnalysisResult analyzeText(String text) {
        // Null, blank or over-10,000-character input is rejected here, so every later length test
        // in this method sees a text that already fits.
        if (text == null || text.trim().isEmpty() || text.length() > 10_000) {
            throw new IllegalArgumentException("Escribe o comparte entre 1 y 10.000 caracteres.");
        }
        ArrayList<String> warnings = new ArrayList<String>();
        if (text.length() > 10_000) {
            throw new IllegalArgumentException("Texto fuera del límite de revisión.");
        }
        // Link-structure warnings gather in their own list and are merged after the loop, which
        // places them before every other detector's messages.
        ArrayList<String> linkWarnings = new ArrayList<String>();
        // One match of LinkScanner.schemePattern anywhere in the text adds one warning, before any
        // link is parsed.
        if (LinkScanner.schemePattern.matcher(text).find()) {
            linkWarnings.add("Contiene una dirección que puede pedir abrir una app, ejecutar contenido, llamar o iniciar un pago. Génesis no la ejecuta.");
        }
        Matcher linkMatcher = LinkScanner.urlPattern.matcher(text);
        while (linkMatcher.find()) {
            String link = linkMatcher.group();
            // Links longer than 2048 characters are only reported, never parsed.
            if (link.length() > 2048) {
                LinkScanner.addUnique("Un enlace es demasiado largo para esta revisión; su destino sigue sin verificar.", linkWarnings);
                continue;
            }
            try {
                URI uri = new URI(link);
                if (uri.getHost() == null || uri.getHost().isEmpty()) {
                    LinkScanner.addUnique("Un enlace no tiene un servidor interpretable; confirma su dirección por otro canal.", linkWarnings);
                }
                // getPort returns -1 when no port is written; any explicit port other than 80 or
                // 443 is flagged.
                if (uri.getPort() != -1 && uri.getPort() != 443 && uri.getPort() != 80) {
                    LinkScanner.addUnique("Un enlace usa un puerto poco habitual. Confirma la dirección por un canal conocido.", linkWarnings);
                }
                String rawQuery = uri.getRawQuery();
                if (rawQuery != null) {
                    // The query is percent-decoded before the search, so an encoded redirect
                    // target such as https%3A%2F%2F is found as well.
                    String query = URLDecoder.decode(rawQuery, "UTF-8");
                    if (Pattern.compile("(?i)(https?://|javascript:|intent:|data:)").matcher(query).find()) {
                        LinkScanner.addUnique("Un enlace incluye otra dirección en sus parámetros. Puede cambiar de destino; no se ha seguido la redirección.", linkWarnings);
                    }
                }
                // Decoded twice so that double-encoded characters are also revealed.
                for (int i = 0; i < 2; i++) {
                    link = URLDecoder.decode(link, "UTF-8");
                }
                // Any code point of the twice-decoded link that CodePointFilter(1) accepts adds
                // the warning.
                if (link.codePoints().anyMatch(new CodePointFilter(1))) {
                    LinkScanner.addUnique("Un enlace codifica caracteres que pueden ocultar su lectura. No lo uses para confirmar una identidad.", linkWarnings);
                }
            } catch (Exception e) {
                // A URISyntaxException, or an IllegalArgumentException from a malformed percent
                // escape, replaces the remaining checks for that link with one generic warning.
                LinkScanner.addUnique("Un enlace no se pudo interpretar por completo; confirma su dirección por otro canal.", linkWarnings);
            }
        }
        for (String linkWarning : linkWarnings) {
            addUnique(linkWarning, warnings);
        }
        String muleWarning;
        if (text.length() <= 10_000) {
            // NFKD also folds compatibility forms such as full-width letters, and runs of
            // whitespace collapse to one space so that multi-word terms match across line breaks.
            String folded = Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}+|\\p{Cf}", "")
                    .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            // Only on-topic text is examined; the warning needs a direct term, or a receive term
            // with a transfer, or a recruit term, an account term, a commission and a transfer or
            // forward together.
            if (MoneyMuleScanner.topicPattern.matcher(folded).find()) {
                boolean direct = MoneyMuleScanner.containsAny(folded, MoneyMuleScanner.directTerms);
                Pattern transfer = MoneyMuleScanner.transferPattern;
                boolean asksToReceive = direct
                        || (MoneyMuleScanner.containsAny(folded, MoneyMuleScanner.receiveTerms)
                        && transfer.matcher(folded).find());
                boolean recruits = MoneyMuleScanner.containsAny(folded, MoneyMuleScanner.recruitTerms)
                        && MoneyMuleScanner.containsAny(folded, MoneyMuleScanner.accountTerms)
                        && MoneyMuleScanner.commissionPattern.matcher(folded).find()
                        && (transfer.matcher(folded).find() || MoneyMuleScanner.forwardPattern.matcher(folded).find());
                if (asksToReceive || recruits) {
                    muleWarning = "El texto podría pedir usar tu cuenta como intermediaria. No prestes tu cuenta para que otra persona reciba y mueva dinero a través de ti, aunque te ofrezca una comisión, un trabajo o lo presente como un favor. Si ya recibiste dinero sospechoso, no lo gastes ni lo reenvíes por indicaciones de esa persona. Contacta con tu banco por su app o número oficial y conserva los mensajes. Este indicio no demuestra por sí solo que haya un delito.";
                } else {
                    muleWarning = null;
                }
            } else {
                muleWarning = null;
            }
        } else {
            muleWarning = null;
        }
        if (muleWarning != null) {
            addUnique(muleWarning, warnings);
        }
        String giftCard;
        // Leaving giftCardCheck by break keeps the warning, and reaching the end of the block sets
        // giftCard to null.
        giftCardCheck: {
            if (text.length() <= 10_000) {
                String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+|\\p{Cf}", "")
                        .toLowerCase(Locale.ROOT);
                // The gift-card terms are ScamKeywordMatcher's: a gift card, or a card word with a
                // store brand.
                if (ScamKeywordMatcher.giftCardPattern.matcher(folded).find()
                        || ScamKeywordMatcher.cardWordPattern.matcher(folded).find() && ScamKeywordMatcher.brandPattern.matcher(folded).find()) {
                    // inContext looks at the whole text, while each test inside the loop looks at
                    // a single sentence.
                    boolean inContext = ScamKeywordMatcher.payVerbPattern.matcher(folded).find()
                            || ScamKeywordMatcher.secrecyPattern.matcher(folded).find()
                            || ScamKeywordMatcher.feePattern.matcher(folded).find();
                    // Sentences split on . ! ? ; and newlines, and the first sentence that
                    // qualifies ends the search.
                    for (String sentence : folded.split("[.!?;\\n]+")) {
                        // && binds tighter than ||: either a non-negated send verb plus a code or
                        // photo term in the sentence, or context plus a non-negated buy verb or a
                        // code or photo term.
                        if (ScamKeywordMatcher.containsUnnegatedMatch(sentence, ScamKeywordMatcher.sendVerbPattern)
                                && ScamKeywordMatcher.codePattern.matcher(sentence).find()
                                || inContext && (ScamKeywordMatcher.containsUnnegatedMatch(sentence, ScamKeywordMatcher.buyVerbPattern)
                                || ScamKeywordMatcher.codePattern.matcher(sentence).find())) {
                            giftCard = "Pide códigos o imágenes de tarjetas regalo, o comprarlas para un pago sospechoso. No envíes el código ni una foto del reverso: otra persona puede gastar el saldo. Comprueba la petición por un canal conocido.";
                            break giftCardCheck;
                        }
                    }
                }
            }
            giftCard = null;
        }
        if (giftCard != null) {
            addUnique(giftCard, warnings);
        }
        String paypal;
        // Same labeled-block pattern as giftCardCheck: break keeps the PayPal warning and falling
        // through clears it.
        paypalCheck: {
            if (text.length() <= 10_000) {
                String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+|\\p{Cf}", "")
                        .toLowerCase(Locale.ROOT);
                if (PaypalScanner.topicPattern.matcher(folded).find()) {
                    for (String sentence : folded.split("[.!?;\\n]+")) {
                        Matcher requestMatcher = PaypalScanner.requestPattern.matcher(sentence);
                        while (requestMatcher.find()) {
                            // At most 45 characters before the request are searched for a
                            // negation, and fewer when the request is near the start of the
                            // sentence.
                            String before = sentence.substring(Math.max(0, requestMatcher.start() - 45), requestMatcher.start());
                            // Skip requests preceded by a negation.
                            if (PaypalScanner.negationPattern.matcher(before).find()) {
                                continue;
                            }
                            boolean friendsFamily = PaypalScanner.friendsFamilyPattern.matcher(sentence).find();
                            paypal = "Petición de PayPal con señales de riesgo. Para compras, no uses Amigos y familiares. Comprueba el pago en la app oficial: una captura o un mensaje no confirma que hayas cobrado.";
                            // Risk needs friends-and-family wording in the sentence plus a
                            // purchase or sale anywhere in the text, or a screenshot with proof in
                            // the sentence, or a fee with an unlock term in the sentence and
                            // urgency anywhere in the text.
                            if (friendsFamily && (PaypalScanner.purchasePattern.matcher(folded).find()
                                    || PaypalScanner.salePattern.matcher(folded).find())
                                    || PaypalScanner.screenshotPattern.matcher(sentence).find()
                                    && PaypalScanner.proofPattern.matcher(sentence).find()
                                    || PaypalScanner.feePattern.matcher(sentence).find()
                                    && PaypalScanner.unlockPattern.matcher(sentence).find()
                                    && PaypalScanner.urgencyPattern.matcher(folded).find()) {
                                break paypalCheck;
                            }
                            // Only the first non-negated request of a sentence is judged; if it
                            // shows no risk, the loop moves on to the next sentence.
                            break;
                        }
                    }
                }
            }
            paypal = null;
        }
        if (paypal != null) {
            addUnique(paypal, warnings);
        }
        ArrayList<String> categories = new ArrayList<String>();
        if (text.length() <= 10_000) {
            String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+|\\p{Cf}", "")
                    .toLowerCase(Locale.ROOT);
            Matcher triggerMatcher = ScamPatterns.requestPattern.matcher(folded);
            boolean triggered = false;
            // Every match is checked, so one non-negated request enables the category rules even
            // when other requests are negated.
            while (triggerMatcher.find()) {
                String before = folded.substring(Math.max(0, triggerMatcher.start() - 45), triggerMatcher.start());
                if (!ScamPatterns.negationPattern.matcher(before).find()) {
                    triggered = true;
                }
            }
            if (triggered) {
                String[][] rules = ScamPatterns.categories;
                // Only rows 0 to 6 of ScamPatterns.categories are applied, and column 0 of a row
                // is not read here.
                for (int r = 0; r < 7; r++) {
                    String[] rule = rules[r];
                    // Columns 1 to 3 hold patterns that must all match; column 4 holds the warning.
                    boolean allMatch = true;
                    for (int p = 1; p < 4; p++) {
                        // Each pattern string is compiled again on every call.
                        if (!Pattern.compile(rule[p]).matcher(folded).find()) {
                            allMatch = false;
                        }
                    }
                    // A warning shared by several rows is added once.
                    if (allMatch && !categories.contains(rule[4])) {
                        categories.add(rule[4]);
                    }
                }
            }
        }
        for (String category : categories) {
            addUnique(category, warnings);
        }
        // CodePointFilter(3) is applied to the raw text, so the folding done by the detectors
        // above cannot hide these characters from it.
        if (text.codePoints().anyMatch(new CodePointFilter(3))) addUnique("Contiene caracteres invisibles o que cambian el orden de lectura.", warnings);
        int linkCount = 0;
        // Second pass over the links with this class's own urlPattern; every match counts toward
        // linkCount, including links that are skipped or that fail below.
        Matcher m = urlPattern.matcher(text);
        while (m.find()) {
            linkCount++;
            String raw = m.group().replaceAll("[.,;!?)}\\]]+$", "");
            try {
                if (raw.length() > 2048) {
                    addUnique("Un enlace es demasiado largo para esta revisión; confírmalo por otro canal.", warnings);
                    continue;
                }
                URI uri = new URI(raw);
                String host = uri.getHost();
                // Any scheme other than https, including uppercase-insensitive http, gets this
                // warning.
                if (!"https".equalsIgnoreCase(uri.getScheme())) {
                    addUnique("Hay un enlace HTTP: su conexión no usa HTTPS.", warnings);
                }
                // An @ in the authority makes the part before it user info, so the real host is
                // the part after it.
                if (uri.getUserInfo() != null
                        || (uri.getRawAuthority() != null && uri.getRawAuthority().contains("@"))) {
                    addUnique("Un enlace contiene @ en la dirección: revisa el dominio de destino.", warnings);
                }
                // Without a host the later host and path checks cannot run, so the loop moves on
                // to the next link.
                if (host == null) {
                    addUnique("No se pudo interpretar un dominio; confirma la dirección por otro canal.", warnings);
                    continue;
                }
                String h = host.toLowerCase(Locale.ROOT);
                if (h.contains("xn--")) {
                    addUnique("Un dominio usa caracteres internacionales codificados; comprueba posibles parecidos.", warnings);
                }
                // Dotted digits catch IPv4; a colon can only reach the host string from a
                // bracketed IPv6 literal, because the port is not part of getHost.
                if (h.matches("[0-9.]+") || h.contains(":")) {
                    addUnique("Un enlace usa una dirección IP en lugar de un nombre de dominio.", warnings);
                }
                if (h.equals("bit.ly") || h.equals("tinyurl.com")
                        || h.equals("t.co") || h.equals("cutt.ly")) {
                    addUnique("Un enlace está acortado: el destino final no se conoce sin consultarlo.", warnings);
                }
                // The extension must end the path or be followed by ; or /.
                if (uri.getPath() != null && Pattern.compile(
                        "(?i)\\.(apk|exe|scr|msi|bat|cmd|ps1|mobileconfig)(?:$|[;/])")
                        .matcher(uri.getPath()).find()) {
                    addUnique("Un enlace apunta a un instalador o perfil; comprueba su origen antes de instalar.", warnings);
                }
                // Decoded only once here, unlike the double decoding in the first link loop, and
                // tested with CodePointFilter(4).
                if (URLDecoder.decode(raw, "UTF-8").codePoints().anyMatch(new CodePointFilter(4))) addUnique("Un enlace contiene caracteres de control codificados que pueden ocultar su destino.", warnings);
            } catch (Exception ignored) {
                addUnique("Un enlace tiene un formato que requiere revisión manual.", warnings);
            }
        }
        // lower keeps accents and is used by the plain substring tests; spanish also drops marks
        // and format characters for the word-boundary patterns.
        String lower = text.toLowerCase(Locale.ROOT);
        String spanish = Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replaceAll("\\p{Cf}", "");
        boolean service = Pattern.compile(
                "\\b(correos|banco|bbva|santander|caixabank|dgt|hacienda"
                        + "|agencia tributaria|seguridad social)\\b").matcher(spanish).find();
        boolean trackedItem = Pattern.compile(
                "\\b(paquete|envio|cuenta|tarjeta|acceso)\\b.{0,35}\\b(retenid[oa]"
                        + "|bloquead[oa]|suspendid[oa]|caducad[oa]|pendiente)\\b"
                        + "|\\b(retenid[oa]|bloquead[oa]|suspendid[oa])\\b.{0,35}"
                        + "\\b(paquete|envio|cuenta|tarjeta|acceso)\\b")
                .matcher(spanish).find();
        boolean action = Pattern.compile(
                "\\b(paga|pagar|abona|abonar|verifica|verificar|actualiza|actualizar"
                        + "|confirma|confirmar|accede)\\b").matcher(spanish).find();
        // All three must hold: an entity name, an item word within 35 characters of a held or
        // blocked word in either order, and an action verb.
        if (service && trackedItem && action) addUnique("Usa una entidad y un supuesto bloqueo o paquete retenido para pedir una acción. Comprueba desde la app oficial o un contacto que ya conocías.", warnings);
        boolean relative = Pattern.compile(
                "\\b(mama|papa|madre|padre|hijo|hija|abuela|abuelo|nieto|nieta"
                        + "|hermano|hermana)\\b").matcher(spanish).find();
        boolean changedNumber = Pattern.compile(
                "\\b(numero (nuevo|distinto)|nuevo numero|cambiado(?: de)? numero)\\b")
                .matcher(spanish).find();
        boolean brokenPhone = Pattern.compile(
                "\\b(perdi|perdio|perdido|roto|robado|rompio)\\b.{0,35}"
                        + "\\b(movil|telefono|celular|numero)\\b"
                        + "|\\b(movil|telefono|celular)\\b.{0,20}"
                        + "\\b(roto|perdido|robado)\\b").matcher(spanish).find();
        // A relative, or a self-introducing or acquaintance phrase, must appear together with a
        // changed number or a lost, broken or stolen phone.
        if ((relative || Pattern.compile(
                "\\b(soy|escribeme|llamame|guardame|este es mi|mi nuevo numero"
                        + "|he cambiado|amigo|amiga|companero|companera"
                        + "|vecino|vecina)\\b").matcher(spanish).find())
                && (changedNumber || brokenPhone)) addUnique("Posible suplantación de identidad: menciona un número nuevo o un teléfono perdido. Comprueba por un canal que ya conocías antes de enviar dinero o códigos. La voz o una videollamada no bastan para acreditar identidad.", warnings);
        // Plain substring tests on lower, so transfer also matches transferencia and paga also
        // matches pagar.
        if ((lower.contains("urgente") || lower.contains("ahora mismo")
                || lower.contains("última oportunidad"))
                && (lower.contains("paga") || lower.contains("transfer")
                || lower.contains("dinero"))) addUnique("El texto combina urgencia y dinero; verifica la petición antes de actuar.", warnings);

        // Accented and unaccented spellings are both listed because lower keeps accents.
        if (lower.contains("código de verificación")
                || lower.contains("codigo de verificacion")
                || lower.contains("contraseña")) addUnique("Habla de credenciales o códigos: no los compartas con quien te los solicite.", warnings);

        if (linkCount == 0 && (lower.contains("www.") || lower.contains("hxxp"))) addUnique("Hay una dirección sin formato HTTP/HTTPS reconocible; este análisis no la resuelve.", warnings);
        String romanceScam;
        if (text.length() <= 10_000) {
            String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+|\\p{Cf}", "")
                    .toLowerCase(Locale.ROOT);
            boolean affection = RegexHelper.find(folded,
                    "\\b(mi amor|carino|te amo|te quiero|enamorado|enamorada|nuestra relacion|nuestro amor|vida juntos|confia en mi)\\b");
            boolean money = RegexHelper.find(folded,
                    "\\b(dinero|bizum|transferencia|transferir|pagar|paga|pago|euros|dolares|tarjetas? (?:de )?regalo|gift cards?|bitcoin|criptomonedas?|cripto|inversion|invertir)\\b");
            Matcher requestMatcher = Pattern.compile("\\b(enviame|mandame|transfiere|transfiereme|ingresa|paga|pagame|compra|comprame|invierte|ayudame|necesito que|tienes que)\\b")
                    .matcher(folded);
            boolean asksForMoney = false;
            while (requestMatcher.find()) {
                // A request only counts when no negation comes shortly before it.
                if (!RegexHelper.find(folded.substring(Math.max(0, requestMatcher.start() - 45), requestMatcher.start()),
                        "\\b(no|nunca|jamas)\\s+(?:\\w+\\s+){0,3}$")) {
                    asksForMoney = true;
                }
            }
            boolean pressure = RegexHelper.find(folded,
                    "\\b(no se lo (?:digas|cuentes) a nadie|nuestro secreto|demuestra(?:me)? (?:tu amor|que me quieres)|si me (?:amas|quieres)|urgente|hoy mismo|ahora mismo|no puedo (?:hacer una videollamada|verte|llamarte)|camara rota|billete|vuelo|aduana|hospital|permiso militar|para (?:ir a )?verte)\\b");
            // Extortion is tested first and takes precedence over the romance warning; it needs a
            // pay-or-else phrase, a threat to publish or send, and a photo or intimate term
            // together.
            if (RegexHelper.find(folded, "\\b(si no (?:pagas|me pagas|envias)|paga o|pagame o)\\b")
                    && RegexHelper.find(folded, "\\b(publicare|publico|difundire|enviare|compartire)\\b")
                    && RegexHelper.find(folded, "\\b(fotos|videos|intim[oa]s?)\\b")) {
                romanceScam = "Posible extorsión con imágenes íntimas. No pagues; conserva pruebas y busca ayuda por un canal de confianza.";
            } else if (affection && money && asksForMoney && pressure) {
                romanceScam = "Combina una relación sentimental con dinero y presión o impedimentos para comprobar la petición. Una foto o videollamada no acredita la identidad.";
            } else {
                romanceScam = null;
            }
        } else {
            romanceScam = null;
        }
        if (romanceScam != null) addUnique(romanceScam, warnings);
        // The warnings keep the order in which the detectors added them; linkCount is the number
        // of matches from the second link pass.
        return new AnalysisResult(warnings, linkCount, 5);
    }

}
