/*
 * Holds the Spanish cue lists for requests to lend a bank account as shared constants: regexes for
 * topic, transfer, commission and forwarding wording, and plain phrase arrays tested with
 * containsAny. Nothing here combines or weighs the cues. Every entry assumes accent-free lowercase
 * text, since no pattern sets a case-insensitive flag.
 */
package app.guard;

import java.util.regex.Pattern;

/**
 * Terms of requests to lend a bank account for receiving and moving money ("mula"). The text must
 * be lowercased, without accents and with single spaces.
 */
public abstract class MoneyMuleScanner {
    public static final Pattern topicPattern = Pattern.compile(
            "\\b(cuentas?|iban|bizum|transferencias?|dinero|ingresos?|euros|pagos?)\\b");

    /** Phrases that on their own ask to use the reader's account. */
    public static final String[] directTerms = {
        "prestame tu cuenta", "presta tu cuenta", "prestarme tu cuenta", "dejame tu cuenta",
        "usar tu cuenta", "utilizar tu cuenta", "a traves de tu cuenta", "en tu cuenta y",
        "tu cuenta para recibir", "recibir dinero por mi", "recibe el dinero y",
    };

    public static final String[] receiveTerms = {
        "recibir", "recibiras", "recibe", "te llegara", "te llegaran", "te ingresare", "te ingresaran",
        "te ingresamos", "vas a cobrar", "cobrar",
    };

    public static final Pattern transferPattern = Pattern.compile(
            "\\b(transfier\\w*|transferencias?|transferir\\w*|bizum|envia\\w*|enviar\\w*|manda\\w*|retira\\w*|saca\\w*)\\b");

    public static final String[] recruitTerms = {
        "trabajo", "empleo", "colaborador", "agente", "gestor de pagos", "ganar dinero", "desde casa",
        "puesto", "oferta",
    };

    public static final String[] accountTerms = {
        "tu cuenta", "cuenta bancaria", "cuenta personal", "iban", "numero de cuenta",
    };

    /**
     * The digit alternative has no word boundary, so both "10%" and "10 %" match.
     */
    public static final Pattern commissionPattern = Pattern.compile(
            "(\\bcomision(es)?\\b|\\bporcentaje\\b|\\d+ ?%|\\bquedate con\\b|\\bte quedas con\\b)");

    public static final Pattern forwardPattern = Pattern.compile(
            "\\b(reenvia\\w*|reenviar\\w*|pasalo a|mandalo a|envialo a|devuelvelo)\\b");

    /**
     * Plain substring search without word boundaries, so "recibe" also hits inside "recibes". It
     * stops at the first match and returns false for an empty array.
     */
    public static boolean containsAny(String text, String[] terms) {
        for (String term : terms) {
            if (text.contains(term)) return true;
        }
        return false;
    }
}
