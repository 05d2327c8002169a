package app.guard;

import java.util.regex.Pattern;

/** Small regular-expression helpers for the text rules. */
public final class RegexHelper {
    private RegexHelper() {
    }

    /** Whether the pattern occurs anywhere in the text. */
    public static boolean find(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }
}
