package voice;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a phrase heard after "Abrazo" into an order: {"action": "help"} for a fall or emergency,
 * {"action": "call", "name": …, "video": …} for a call to someone by name. Outside the call window
 * opened after the prompt (lastMatchAt) a phrase is an order only when it starts with "Abrazo";
 * within it, a bare name is a call to that name.
 */
public final class Matcher {
    /** Help phrases per language, already normalised. */
    private static final String[][] HELP = {
            {"es", "me cai", "me he caido", "tengo una emergencia", "emergencia", "necesito ayuda", "ayuda"},
            {"en", "i fell", "i have fallen", "emergency", "i need help", "help"},
            {"de", "ich bin gefallen", "notfall", "ich brauche hilfe", "hilfe"},
            {"it", "sono caduto", "sono caduta", "emergenza", "ho bisogno di aiuto", "aiuto"},
            {"pt", "cai", "emergencia", "preciso de ajuda", "socorro", "ajuda"},
            {"fr", "je suis tombe", "je suis tombee", "urgence", "j ai besoin d aide", "au secours", "aide"},
            {"nl", "ik ben gevallen", "noodgeval", "ik heb hulp nodig", "help", "hulp"}};

    /** Call orders per language; group "name" is the person, a video word makes it a video call. */
    private static final String[][] CALL = {
            {"es", "^(?:video ?llamada|llamada|video ?llama|llamar?|llama|llamame con) (?:a |con )?(?:mi |mis )?(?:(?:hija|hijo|madre|padre|mama|papa|hermana|hermano|nieta|nieto|esposa|esposo|marido|mujer|amiga|amigo|abuela|abuelo|tia|tio|sobrina|sobrino) )?(?<name>.+?)(?: por video ?llamada| con video| en video)?$"},
            {"en", "^(?:video ?call|call|phone|ring) (?:to )?(?:my )?(?:(?:daughter|son|mother|father|mum|mom|dad|sister|brother|granddaughter|grandson|wife|husband|friend|grandma|grandpa|aunt|uncle) )?(?<name>.+?)(?: by video| on video| with video)?$"},
            {"de", "^(?:videoanruf an |ruf |rufe |anrufen )(?:meine |meinen |meinem )?(?:(?:tochter|sohn|mutter|vater|schwester|bruder|frau|mann) )?(?<name>.+?)(?: an| per video)?$"},
            {"it", "^(?:videochiama|videochiamata a|chiama|chiamare) (?:mia |mio )?(?:(?:figlia|figlio|madre|padre|sorella|fratello|moglie|marito) )?(?<name>.+?)(?: in video)?$"},
            {"pt", "^(?:videochamada para|videochamada a|liga para|ligar para|liga a|chama) (?:a minha |o meu |minha |meu )?(?:(?:filha|filho|mae|pai|irma|irmao|mulher|marido) )?(?<name>.+?)(?: por video)?$"},
            {"fr", "^(?:appel video a|appelle|appeler|telephone a) (?:ma |mon )?(?:(?:fille|fils|mere|pere|soeur|frere|femme|mari) )?(?<name>.+?)(?: en video)?$"},
            {"nl", "^(?:videobel|bel|bellen) (?:mijn )?(?:(?:dochter|zoon|moeder|vader|zus|broer|vrouw|man) )?(?<name>.+?)(?: met video)?$"}};

    public final String language;
    /** When the call window opened (0: closed). */
    public long lastMatchAt;

    public Matcher(String language) {
        this.language = language;
    }

    /** Lower case, without accents, single spaces. */
    public static String norm(String text) {
        if (text == null) return "";
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** The order in a phrase, or null when it holds none. */
    public JSONObject match(long now, String raw) {
        String text = norm(raw).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
        boolean inWindow = lastMatchAt != 0L && now - lastMatchAt <= Session.CALL_WINDOW_MS;
        if (text.startsWith("abrazo ")) text = text.substring(7);
        else if (!inWindow) return null;
        if (text.isEmpty()) return null;
        try {
            for (String[] row : HELP) {
                if (!row[0].equals(language)) continue;
                for (int i = 1; i < row.length; i++) {
                    if (text.equals(row[i]) || text.startsWith(row[i] + " ") || text.endsWith(" " + row[i])
                            || text.contains(" " + row[i] + " ")) {
                        return new JSONObject().put("action", "help").put("name", "").put("video", true);
                    }
                }
            }
            for (String[] row : CALL) {
                if (!row[0].equals(language)) continue;
                java.util.regex.Matcher found = Pattern.compile(row[1]).matcher(text);
                if (found.matches()) {
                    String name = found.group("name");
                    if (!isName(name)) return null;
                    return new JSONObject().put("action", "call").put("name", name).put("video", text.contains("video"));
                }
            }
            // A bare name answers the prompt while the call window is open.
            if (inWindow && isName(text)) {
                return new JSONObject().put("action", "call").put("name", text).put("video", false);
            }
        } catch (JSONException impossible) {
            return null;
        }
        return null;
    }

    /** A saved name is one to four words. */
    private static boolean isName(String name) {
        return name != null && !name.isEmpty() && name.length() <= 40 && name.split(" ").length <= 4;
    }
}
