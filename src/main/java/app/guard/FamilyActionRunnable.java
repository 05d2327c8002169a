/*
 * Runs one FamilyActivity action, chosen by the integer id fixed at construction, so one Runnable
 * type can back many buttons and callbacks. Ids 0 to 14 each have a case, and any other id falls
 * to the default branch, which shows the home screen. Several cases clear the activity's shared
 * pendingRequest and currentRequest fields before changing screen, so no stale request outlives
 * the screen that used it. Cases that cannot go on throw an unchecked exception carrying a Spanish
 * message for the user instead of returning a status.
 */
package app.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;

import com.jalnobex.app.FamilyActivity;

public final class FamilyActionRunnable implements Runnable {
    /**
     * Selects the case in run; a value outside 0 to 14, such as the 15 used by the back button in
     * case 12, reaches the default branch.
     */
    public final int id;
    /**
     * Activity whose fields, screens and pairing store every case reads or changes.
     */
    public final FamilyActivity activity;

    public FamilyActionRunnable(FamilyActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0: {
                activity.currentRequest = null;
                activity.showHome();
                return;
            }
            case 1: {
                // Expects a pending request. It is shared only while checkWindow accepts the
                // current monotonic elapsed time and the current binding version; otherwise
                // the user has to start a new one.
                if (!activity.pendingRequest.checkWindow(SystemClock.elapsedRealtime(), activity.pairing.getBindingVersion())) {
                    throw new IllegalArgumentException("La petición caducó o cambió el contacto. Inicia una nueva.");
                }
                activity.showShareDialog(activity.pendingRequest.request.signature, true);
                return;
            }
            case 2: {
                // The verifier is read into a local variable because the field is cleared a few
                // lines later, and it is marked answered under its own lock so that other code
                // synchronizing on it sees the change.
                ChallengeVerifier pending = activity.pendingRequest;
                if (pending != null) {
                    synchronized (pending) {
                        pending.answered = true;
                    }
                }
                activity.pendingRequest = null;
                activity.currentRequest = null;
                activity.showRequestForm();
                return;
            }
            // Same as case 2, except that it returns to the home screen instead of the request
            // form.
            case 3: {
                ChallengeVerifier pending = activity.pendingRequest;
                if (pending != null) {
                    synchronized (pending) {
                        pending.answered = true;
                    }
                }
                activity.pendingRequest = null;
                activity.currentRequest = null;
                activity.showHome();
                return;
            }
            case 4: {
                // Only opens a confirmation dialog; the removal itself runs in
                // FamilyChoiceListener with choice 0 when the positive button is pressed, and
                // Cancel has no listener.
                new SecureAlertBuilder(activity).setTitle("Quitar contacto de este teléfono")
                        .setMessage("Se cancelarán tus comprobaciones pendientes. El otro teléfono conserva su propia configuración; las copias enviadas no se borran ni reciben una revocación remota.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Verificar y quitar", new FamilyChoiceListener(activity, 0))
                        .show();
                return;
            }
            case 5: {
                // Same pattern as case 4, with FamilyChoiceListener choice 1 doing the reset after
                // confirmation.
                new SecureAlertBuilder(activity).setTitle("Cambiar tu clave de vinculación")
                        .setMessage("Se quitará el contacto y cambiará tu huella. Tendréis que vincular de nuevo ambos teléfonos. Ninguna petición pendiente seguirá válida aquí.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Verificar y restablecer", new FamilyChoiceListener(activity, 1))
                        .show();
                return;
            }
            case 6: {
                // The clipboard is accepted only if it holds exactly one item with text of at most
                // 6000 characters; the text is only placed in codeInput here, and case 7 processes
                // it.
                ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                if (clip == null || clip.getItemCount() != 1 || clip.getItemAt(0).getText() == null) throw new IllegalArgumentException("Copia un único código de Génesis.");
                CharSequence text = clip.getItemAt(0).getText();
                if (text.length() > 6000) throw new IllegalArgumentException("El código supera el límite.");
                activity.codeInput.setText(text);
                return;
            }
            case 7: {
                String code = activity.codeInput.getText().toString().trim();
                // The field is emptied before handleCode runs, so the code does not stay on screen
                // even if handleCode throws.
                activity.codeInput.setText("");
                activity.handleCode(code);
                return;
            }
            case 8: {
                activity.showPendingRequest();
                return;
            }
            case 9: {
                // The session is cleared before the key store reset, so a failed reset still
                // leaves no session, and the failure is rethrown keeping only its message.
                activity.clearSession();
                try {
                    activity.pairing.resetKeyStore();
                    activity.showLinkScreen();
                    return;
                }
                catch (Exception exception) {
                    throw new IllegalStateException(exception.getMessage());
                }
            }
            case 10: {
                activity.clearSession();
                // Clears the local session first, then forgets the peer, so no pending check stays
                // bound to the removed contact.
                activity.pairing.clearPeer();
                activity.showHome();
                return;
            }
            case 11: {
                // Identical to case 2: marks any pending verifier answered, drops both requests
                // and shows the request form.
                ChallengeVerifier pending = activity.pendingRequest;
                if (pending != null) {
                    synchronized (pending) {
                        pending.answered = true;
                    }
                }
                activity.pendingRequest = null;
                activity.currentRequest = null;
                activity.showRequestForm();
                return;
            }
            case 12: {
                activity.showIntro("Revisar lo recibido", "Pega lo que te compartió tu contacto de confianza.");
                activity.showPasteCodeForm();
                // The back button uses id 15, which has no case, so pressing it runs the default
                // branch and shows the home screen.
                activity.addButton("‹ Volver", false, new FamilyActionRunnable(activity, 15));
                return;
            }
            case 13: {
                activity.showLinkScreen();
                return;
            }
            case 14: {
                // Clears the session before the activity is closed.
                activity.clearSession();
                activity.finish();
                return;
            }
            default: {
                activity.showHome();
                return;
            }
        }
    }
}
