/*
 * Runs one of several navigation or screen actions on the main activity, chosen by the action
 * number. Action 1 builds the IBAN comparison screen, stores its two inputs and its hint view on
 * the activity, and wires its buttons to new instances with actions 4, 5 and 2. Actions 4 and 5
 * then read those stored fields, so they only work once action 1 has built the screen. Action 5
 * leaves a summary in lastSummary that action 2 saves.
 */
package app.guard;

import android.content.Intent;

import com.jalnobex.app.ActivationActivity;
import com.jalnobex.app.GuardToolsActivity;
import com.jalnobex.app.MainActivity;

public final class NavigationAction implements Runnable {
    public final int action;
    public final MainActivity activity;
    public NavigationAction(MainActivity activity, int action) {
        this.action = action; this.activity = activity;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                activity.openIndependent(null);
                break;

            case 1:
                activity.setupScreen("destination", "¿Sigue siendo\nel mismo destinatario?",
                        "Compara el IBAN obtenido por un canal de confianza con el que aparece antes de pagar.");
                // Cleared right after setupScreen so that, when the destination flag is off, the
                // field does not point at a view from an earlier screen.
                activity.hintView = null;
                if (!activity.getLocalFlag("destination")) {
                    activity.addCard("Comparación desactivada", "Puedes habilitarla en Administrar este teléfono.");
                } else {
                    activity.expectedIbanInput = activity.addInput("IBAN que esperabas", "IBAN confirmado por otro canal", 100, false);
                    activity.currentIbanInput = activity.addInput("IBAN que aparece ahora", "IBAN mostrado antes del pago", 100, false);
                    activity.addButton("Pegar el IBAN actual", false, new NavigationAction(activity, 4));
                    activity.addButton("Comparar ahora", true, new NavigationAction(activity, 5));
                    int noteColor = MainActivity.SECONDARY_TEXT_COLOR;
                    activity.hintView = activity.addTextView(14, noteColor,
                            "Se comprueba el formato general y módulo 97. No se consulta el banco ni se valida la longitud específica de cada país.");
                    activity.addButton("Guardar resumen de la comparación", false, new NavigationAction(activity, 2));
                    activity.addTextView(13, noteColor,
                            "La app compara estos dos campos. No vigila cambios dentro de la aplicación bancaria ni autoriza transferencias.");
                }
                break;

            case 2:
                MainActivity.saveSummary(activity);
                break;

            case 3:
                activity.startActivity(new Intent(activity, GuardToolsActivity.class)
                        .putExtra("mode", "files"));
                break;

            case 4:
                activity.pasteClipboard(activity.currentIbanInput); break;

            case 5:
                // With the flag off nothing is read, so the null hintView left by action 1 in that
                // case is never touched.
                if (activity.getLocalFlag("destination")) {
                    try {
                    String expected = activity.expectedIbanInput.getText().toString();
                    String current = activity.currentIbanInput.getText().toString();
                    // Each side is validated first and the validated results are compared with
                    // equals. If either side throws IllegalArgumentException, the catch shows its
                    // message and clears lastSummary, so action 2 has no stale summary to save.
                    boolean same = ScamAnalyzer.validateIban(expected).equals(ScamAnalyzer.validateIban(current));
                    activity.hintView.setText(same
                            ? "Los dos IBAN coinciden.\n\nEsto no acredita el titular ni que el pago sea legítimo. Confirma persona, importe y motivo antes de continuar en tu banco."
                            : "Los IBAN son diferentes.\n\nDetente y confirma el destinatario por un canal que ya conocías. No uses un teléfono que aparezca únicamente en el mensaje sospechoso.");
                    activity.hintView.setTextColor(same ? MainActivity.TEXT_COLOR : MainActivity.warningColor);
                    // Records one signal when the IBANs differ and none when they match. For
                    // example, different IBANs give createEventJson("comparacion_iban", 1, false).
                    activity.lastSummary = MainActivity.createEventJson("comparacion_iban", same ? 0 : 1, same);
                    } catch (IllegalArgumentException e) { activity.hintView.setText(e.getMessage()); activity.lastSummary = null; }
                }
                break;

            case 6:
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in
                // the back stack instead of stacking a new one. This activity is then finished.
                activity.startActivity(new Intent(activity, com.ixteren.mobile.MainActivity.class)
                        .putExtra("vobix_url", "https://chat.example/genesis-auto.html")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                activity.finish();
                break;

            // Any action not listed above, including negative ones, opens the activation screen.
            default:
                activity.startActivity(new Intent(activity, ActivationActivity.class));
                break;
        }
    }
}
