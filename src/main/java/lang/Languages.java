package lang;

import core.LanguageOption;

public final class Languages {
    private Languages() {
    }

    /** The option for a two-letter code, or null for a language Abrazo does not offer. */
    public static LanguageOption forCode(String code) {
        for (LanguageOption option : LanguageOption.OPTIONS) {
            if (option.code.equalsIgnoreCase(code)) return option;
        }
        return null;
    }
}
