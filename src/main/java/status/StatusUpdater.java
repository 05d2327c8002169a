/*
 * Refreshes the voice setup screen. It updates the activity's own status line first. When a hint
 * view exists, it then writes a note naming the command language stored under "language" and
 * saying whether that language is downloaded on this phone.
 */
package status;

import com.ixteren.mobile.VoiceWakeSetupActivity;

import core.LanguageOption;

import lang.Languages;

import settings.VoiceWakeSettings;

/** Refreshes the setup screen: the status line and the note on the command language. */
public final class StatusUpdater {
    private StatusUpdater() {
    }

    public static void update(VoiceWakeSetupActivity activity) {
        activity.updateStatus();
        if (activity.statusHint == null) return;
        // A missing or null stored code falls back to "es".
        String code = VoiceWakeSettings.prefs(activity).getString("language", "es");
        LanguageOption language = Languages.forCode(code == null ? "es" : code);
        if (language == null) return;
        activity.statusHint.setText(language.isDownloaded(activity)
                ? "Idioma de las órdenes: " + language.label + " · preparado en este móvil."
                : "Idioma de las órdenes: " + language.label + " · falta descargarlo: pulsa Preparar idioma.");
    }
}
