/*
 * Runs the menu and navigation actions of the request-checking screen, one per mode. Several modes
 * release the pending session before switching screens. Mode 1 refuses to share a session that is
 * no longer fresh, and mode 10 refuses to open contact settings while a session or fixed request
 * is open. Mode 4 pastes a single clipboard code into the input, and mode 6 takes it back out and
 * passes it to handleCode.
 */
package app.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.jalnobex.app.FamilyActivity;
import com.jalnobex.app.IndependentActivity;

public final class MenuTask implements Runnable {

    public final IndependentActivity activity;
    public final int mode;

    public MenuTask(IndependentActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.fixedRequest = null;
                activity.showStart();
                break;
            case 1:
                // isFresh closes the session permanently on failure, so later calls also fail even
                // if the binding version returns to its old value.
                if (!activity.pendingSession.isFresh(SystemClock.elapsedRealtime(), activity.contact.getBindingVersion())) {
                    throw new IllegalArgumentException("Consulta cerrada o caducada. Crea otra.");
                }
                activity.shareCode((String) activity.pendingSession.request.details, false);
                break;
            case 2:
                activity.releaseSession();
                activity.showRequestForm(null);
                break;
            case 3:
                activity.releaseSession();
                activity.showStart();
                break;
            case 4:
                ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                // Requires exactly one clip item carrying text; an empty clip, several items or a
                // non-text item are refused.
                if (clip == null || clip.getItemCount() != 1 || clip.getItemAt(0).getText() == null) {
                    throw new IllegalArgumentException("Copia un único código de Génesis.");
                }
                CharSequence text = clip.getItemAt(0).getText();
                // A 6000-character code passes; 6001 is refused before it reaches the input.
                if (text.length() > 6000) {
                    throw new IllegalArgumentException("El código supera el límite.");
                }
                activity.codeInput.setText(text);
                break;
            case 5:
                activity.showStart();
                break;
            case 6:
                String code = activity.codeInput.getText().toString().trim();
                // The input is cleared before handleCode runs, so a code that fails is not left on
                // screen.
                activity.codeInput.setText("");
                activity.handleCode(code);
                break;
            case 7:
                activity.showPendingResponse();
                break;
            case 8:
                activity.releaseSession();
                activity.showRequestForm(null);
                break;
            case 9:
                activity.showHeader("Revisar lo recibido", "Pega la consulta o respuesta que te compartió tu contacto.");
                activity.showCodeEntry();
                // Back uses mode 5, which shows start without releasing the session.
                activity.addButton("‹ Volver", false, new MenuTask(activity, 5));
                break;
            case 10:
                // Both must be null before contact settings open.
                if (activity.pendingSession != null || activity.fixedRequest != null) {
                    throw new IllegalArgumentException("Termina o cancela la comprobación antes de cambiar el contacto.");
                }
                activity.startActivity(new Intent(activity, FamilyActivity.class));
                break;
            default:
                // Any mode not listed above releases the session and closes the activity.
                activity.releaseSession();
                activity.finish();
                break;
        }
    }
}
