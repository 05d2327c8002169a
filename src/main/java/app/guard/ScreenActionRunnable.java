/*
 * Dispatches one of many actions on the main activity, chosen by the action number given at
 * construction. Most cases either open another activity or call a screen builder on the activity.
 * The screens built here call setupScreen, reset hintView, and then add cards and buttons whose
 * handlers are new ScreenActionRunnable, NavigationAction or MenuAction instances with other
 * numbers, so these numbers link the screens together. Some cases depend on state left by others:
 * 21 uses reviewInput and hintView, 26 writes to the statusView that 16 creates, and 20 hands the
 * export to DialogClickAction.
 */
package app.guard;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import analysis.AnalysisResult;

import com.jalnobex.app.ExtendedActivationActivity;
import com.jalnobex.app.GuardToolsActivity;
import com.jalnobex.app.LabActivity;
import com.jalnobex.app.LayerDefenseActivity;
import com.jalnobex.app.MainActivity;
import com.jalnobex.app.PrivateSpeechActivity;
import com.jalnobex.app.ProposalCatalogActivity;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScreenActionRunnable implements Runnable {
    /** Words for the identity phrase of case 26; easy to say and to tell apart. */
    private static final String[] PHRASE_WORDS = {
        "naranja", "ventana", "bicicleta", "montaña", "guitarra", "tortuga", "lámpara", "castillo",
    };

    public final int action;
    public final MainActivity activity;
    public ScreenActionRunnable(MainActivity activity, int action) {
        this.action = action; this.activity = activity;
    }

    @Override public final void run() {
        switch (action) {
            // The mode extra tells the tools activity which tool to show: incident here, privacy
            // in case 19, and files from NavigationAction 3.
            case 0: activity.startActivity(new Intent(activity, GuardToolsActivity.class)
                    .putExtra("mode", "incident")); break;

            case 1: activity.showSettingsScreen(); break;

            case 2: activity.showReviewScreen(); break;

            case 3:
                MainActivity.showMoneyScreen(activity);
                break;

            case 4: activity.openFamily(null); break;

            case 5:
                activity.startActivity(new Intent(activity, ExtendedActivationActivity.class));
                break;

            case 6: activity.showCallsScreen(); break;

            case 7:
                activity.setupScreen("review-tools", "Revisar contenido", "Elige qué quieres comprobar.");
                // Each screen built here sets hintView to null after setupScreen, so the field
                // never points at a view from the previous screen.
                activity.hintView = null;
                activity.addButton("Texto o enlace", true, new ScreenActionRunnable(activity, 2));
                activity.addButton("Archivo", false, new NavigationAction(activity, 3));
                activity.addTextView(14, MainActivity.SECONDARY_TEXT_COLOR,
                        "Son comprobaciones limitadas. Ningún resultado certifica ausencia de estafa o malware.");
                break;

            case 8: activity.startActivity(new Intent(activity, PrivateSpeechActivity.class)); break;

            case 9: activity.showPermissionsScreen(); break;

            case 10:
                activity.setupScreen("history", "Tus revisiones",
                        "Resúmenes locales. No contienen textos ni números de cuenta.");
                activity.hintView = null;
                try {
                    // Any exception from reading the store or from a malformed entry lands in the
                    // catch. The catch shows one error card and writes nothing back.
                    JSONArray entries = activity.summaryStore.readEntries();
                    if (entries.length() == 0) {
                        activity.addCard("Todavía no has guardado revisiones",
                                "Puedes guardar un resumen después de revisar un texto o comparar un destinatario.");
                    }
                    // Newest first, at most the last 20 entries.
                    for (int i = entries.length() - 1; i >= Math.max(0, entries.length() - 20); i--) {
                        JSONObject entry = entries.getJSONObject(i);
                        // The entry time is the device clock in milliseconds, formatted in the
                        // default locale's date-time style.
                        String when = DateFormat.getDateTimeInstance()
                                .format(new Date(entry.getLong("hora_dispositivo_ms")));
                        // Any tipo other than "revision" is labelled as an IBAN comparison.
                        activity.addCard(entry.getString("tipo").equals("revision") ? "Revisión de texto" : "Comparación de IBAN",
                                when + "\nSeñales: " + entry.getInt("senales") + " · Sin acciones externas");
                    }
                    if (entries.length() > 20) {
                        activity.addTextView(13, MainActivity.SECONDARY_TEXT_COLOR,
                                "Mostrando las 20 más recientes. La exportación incluye hasta 100.");
                    }
                    // The export button appears only when there is at least one entry, and it
                    // leads to the confirmation dialog of case 20.
                    if (entries.length() > 0) {
                        activity.addButton("Exportar resúmenes", false, new ScreenActionRunnable(activity, 20));
                    }
                    activity.addTextView(13, MainActivity.SECONDARY_TEXT_COLOR,
                            "El registro usa la hora del teléfono. No constituye prueba certificada ni demuestra la autenticidad del contenido original.");
                } catch (Exception e) {
                    activity.addCard("No se puede leer el registro",
                            "Puede faltar la clave o haberse alterado el archivo. La app no lo sobrescribe automáticamente.");
                }
                break;

            case 11:
                activity.setupScreen("device-tools", "Mi teléfono", "Consulta y revisa los controles disponibles.");
                activity.hintView = null;
                activity.addButton("Estado del Escudo y batería", true, new MenuAction(activity, 14));
                activity.addButton("Espacio disponible", false, new MenuAction(activity, 11));
                activity.addButton("Privacidad y conexiones", false, new ScreenActionRunnable(activity, 19));
                break;

            case 12:
                activity.requestAdminAccess("admin");
                break;

            case 13:
                activity.setupScreen("help", "Ayuda y pruebas", "Génesis 0.7.6 · versión de laboratorio.");
                activity.hintView = null;
                activity.addCard("Perfiles y fotos prestadas",
                        "Una foto puede estar robada o manipulada. Una foto auténtica tampoco demuestra quién controla la cuenta. Comprueba por un canal que ya conocías antes de enviar dinero, documentos o códigos.");
                activity.addCard("Qué puedes hacer",
                        "Revisar un texto o enlace, recibir ayuda con una llamada y comprobar una petición. Los avisos orientan; no garantizan que algo sea seguro.");
                activity.addCard("Tú decides",
                        "Los avisos de redes sociales analizan automáticamente las notificaciones compatibles si aceptas y concedes el acceso en Android. Puedes revocarlo. La lista de llamadas necesita su propia activación y permisos.");
                activity.addButton("Ayuda ante un número nuevo", false, new ScreenActionRunnable(activity, 14));
                activity.addButton("Probar las protecciones · datos ficticios", false, new ScreenActionRunnable(activity, 22));
                activity.addButton("Ver propuestas futuras", false, new ScreenActionRunnable(activity, 23));
                activity.addButton("Defensa por capas · laboratorio", false, new ScreenActionRunnable(activity, 24));
                activity.addTextView(15, MainActivity.SECONDARY_TEXT_COLOR,
                        "Las pruebas usan datos ficticios. No verifican por sí solas el bloqueo de llamadas. Las propuestas futuras no están activadas.");
                break;

            case 14:
                MainActivity.showFamilyHelpScreen(activity);
                break;

            case 15:
                // Pastes into reviewInput, so that field must already exist on the activity.
                activity.pasteClipboard(activity.reviewInput); break;

            case 16:
                activity.setupScreen("identity-exercise", "Comprueba antes de confiar",
                        "Ayuda manual: Génesis no escucha ni graba la llamada.");
                activity.hintView = null;
                activity.addCard("No es una prueba de identidad",
                        "Una respuesta correcta no confirma una identidad ni descarta una voz o un vídeo generado por IA. Antes de enviar dinero o códigos, cuelga y llama al número que ya conocías.");
                // statusView is kept on the activity so case 26 can write each new phrase into it.
                // The polite live region makes accessibility services announce each change.
                activity.statusView = activity.addTextView(20, MainActivity.TEXT_COLOR, "Pulsa Generar para obtener una frase nueva.");
                activity.statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                activity.addButton("Generar otra frase", true, new ScreenActionRunnable(activity, 26));
                activity.addTextView(15, MainActivity.SECONDARY_TEXT_COLOR,
                        "Si ya estáis en videollamada, puedes pedir un gesto sencillo y voluntario. No demuestra que el vídeo sea auténtico y no es necesario para recibir ayuda.");
                activity.addButton("Comprobar con mi contacto vinculado", false, new ScreenActionRunnable(activity, 27));
                activity.addButton("Volver a la ayuda de llamadas", false, new MenuAction(activity, 5));
                break;

            case 17:
                // extendedMode is set to false before showHomeScreen runs, so the flag is already
                // cleared when the home screen is built.
                activity.extendedMode = false;
                activity.showHomeScreen();
                break;

            case 18: { // Explicit app-private cleanup only; no personal files are touched.
                // Declared outside the try so the finally block can destroy it; it stays null if
                // the constructor throws. clearCache(true) also removes the WebView's disk cache
                // files.
                WebView webView = null;
                try {
                    webView = new WebView(activity);
                    webView.clearCache(true);
                    activity.toast("Limpieza solicitada. Android puede tardar en actualizar el espacio. Pulsa Volver a comprobar.");
                } catch (RuntimeException e) {
                    activity.toast("No se pudo solicitar la limpieza. Tus archivos personales no se han borrado.");
                } finally {
                    if (webView != null) webView.destroy();
                }
                break;
            }

            case 19:
                activity.startActivity(new Intent(activity, GuardToolsActivity.class)
                        .putExtra("mode", "privacy"));
                break;

            case 20:
                // Only shows a confirmation. The positive button hands mode 3 to
                // DialogClickAction, which falls into its export branch and opens the document
                // picker.
                new SecureAlertBuilder(activity)
                        .setTitle("Exportar resúmenes")
                        .setMessage("Se creará un JSON legible con fechas, tipo de revisión y número de señales. El archivo exportado no irá cifrado. Tú eliges dónde guardarlo.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Elegir destino", new DialogClickAction(activity, 3))
                        .show();
                break;

            case 21:
                // With the review flag off nothing runs, and the previous result stays on screen.
                if (activity.getLocalFlag("review")) {
                    try {
                    // analyzeText reads the current input. If it throws IllegalArgumentException,
                    // the catch shows the message in hintView and clears lastSummary, so an
                    // outdated summary cannot be saved.
                    AnalysisResult result = ScamAnalyzer.analyzeText(activity.reviewInput.getText().toString());
                    ArrayList<String> reasons = (ArrayList<String>) result.warnings;
                    // The heading comes from isSuspicious, but the recorded signal count is the
                    // number of warnings. For example, three warnings save
                    // createEventJson("revision", 3, null).
                    StringBuilder out = new StringBuilder(result.isSuspicious() ? "Hay detalles que revisar" : "Sin señales en estas reglas").append("\n\n");
                    // Links are listed as LinkScanner finds them in the same input text. The note
                    // that destinations were not checked is added only when the analysis itself
                    // counted at least one link.
                    for (String url : LinkScanner.findLinks(activity.reviewInput.getText().toString())) out.append("Destino escrito: ").append(url).append("\n");
                    if (result.linkCount > 0) out.append("No se ha consultado el destino final ni verificado su propietario.\n\n");
                    for (String reason : reasons) out.append("• ").append(reason).append("\n\n");
                    out.append("No confirma si el contenido es auténtico o seguro. No se han abierto los enlaces. Confirma las peticiones importantes por un canal que ya conozcas.");
                    activity.hintView.setText(out.toString());
                    activity.hintView.setTextColor(result.isSuspicious() ? MainActivity.warningColor : MainActivity.TEXT_COLOR);
                    activity.lastSummary = MainActivity.createEventJson("revision", reasons.size(), null);
                    } catch (IllegalArgumentException e) { activity.hintView.setText(e.getMessage()); activity.lastSummary = null; }
                }
                break;

            case 22: activity.startActivity(new Intent(activity, LabActivity.class)); break;

            case 23:
                activity.startActivity(new Intent(activity, ProposalCatalogActivity.class));
                break;

            case 24:
                activity.startActivity(new Intent(activity, LayerDefenseActivity.class));
                break;

            case 25: activity.openFamily(null); break;

            case 26: {
                StringBuilder out = new StringBuilder("Pide que repita: «");
                SpeechSessionState state;
                String phrase;
                // Two different words and a two-digit number, never the same phrase twice in a row.
                do {
                    // State is re-read on each pass. The loop repeats only when the new phrase
                    // equals the one stored in state.code.
                    state = activity.sessionState;
                    // The session source must be a SecureRandom; any other object throws
                    // ClassCastException here.
                    Random random = (SecureRandom) state.source;
                    int first = random.nextInt(8);
                    // Adding an offset of 1 to 7 to first, modulo 8, never gives first back. For
                    // example, first 5 with nextInt 6 gives (6 + 6) % 8 = 4, and first 7 with
                    // nextInt 0 gives 8 % 8 = 0.
                    int second = (random.nextInt(7) + (first + 1)) % 8;
                    // nextInt(90) + 10 is 10..99, so the number always has two digits. Indices
                    // stay in 0..7, so PHRASE_WORDS needs at least 8 entries.
                    phrase = PHRASE_WORDS[first] + " " + PHRASE_WORDS[second] + " " + (random.nextInt(90) + 10);
                } while (phrase.equals(state.code));
                // The stored phrase is the one the next press must differ from.
                state.code = phrase;
                activity.statusView.setText(out.append(phrase).append("».").toString());
                break;
            }

            case 27: activity.openFamily(null); break;
            case 28: activity.openIndependent(null); break;
            // Unlisted numbers fall back to the family screen, as do 4, 25 and 27.
            default: activity.openFamily(null); break;
        }
    }
}
