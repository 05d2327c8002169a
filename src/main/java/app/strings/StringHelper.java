/*
 * Joins the given strings in order; a null part is appended as the text "null".
 */
package app.strings;

public final class StringHelper {
    private StringHelper() {
    }

    public static String concat(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) out.append(part);
        return out.toString();
    }
}
