/*
 * Fills in or confirms a phone number for the main activity's number list, depending on the mode.
 * Both modes first require an unlocked admin session; without one they only call ensureUnlocked.
 * Mode 0 normalizes a clipboard number and pastes it into the given field. Any other mode
 * normalizes the typed text and shows a confirmation dialog whose positive button carries the
 * normalized number to DialogClickListener with mode 1.
 */
package app.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.jalnobex.app.MainActivity;

public final class NumberInputAction implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public NumberInputAction(MainActivity activity, EditText input, int mode) {
        this.mode = mode; this.activity = activity; this.input = input;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                if (!activity.isAdminUnlocked()) activity.ensureUnlocked();
                else {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = clipboard == null ? null : clipboard.getPrimaryClip();
                    // Accepts only a clip with exactly one item that has text. An empty clipboard,
                    // several items or a non-text item all give the same toast.
                    if (data == null || data.getItemCount() != 1 || data.getItemAt(0).getText() == null) {
                        activity.toast("Copia primero un único número de teléfono."); break;
                    }
                    CharSequence text = data.getItemAt(0).getText();
                    // Long text is rejected before parsing. For example, a pasted 60-character
                    // message never reaches normalizePhone.
                    if (text.length() > 40) { activity.toast("Copia solo el número, con + y prefijo de país."); break; }
                    try {
                        String phone = GuardUtils.normalizePhone(text.toString().trim());
                        input.setText(phone);
                        // Places the cursor at the end of the inserted number.
                        input.setSelection(phone.length());
                        activity.toast("Número pegado. Revísalo y pulsa Añadir a la lista.");
                    } catch (IllegalArgumentException e) {
                        activity.toast("Pega un número completo con + y prefijo de país, por ejemplo +34 seguido del número español.");
                    }
                }
                break;

            default:
                if (!activity.isAdminUnlocked()) activity.ensureUnlocked();
                else {
                    try {
                        // Nothing is added to the list here; that happens only if the user
                        // confirms the dialog. Input that fails normalizing shows the exception's
                        // message as a toast instead.
                        String phone = GuardUtils.normalizePhone(input.getText().toString());
                        new SecureAlertBuilder(activity)
                                .setTitle("Añadir este número")
                                .setMessage(phone + "\n\nSe añadirá a tu lista. El bloqueo requiere el filtrado y la lista activados.")
                                .setNegativeButton("Cancelar", null)
                                .setPositiveButton("Confirmar", new DialogClickListener(activity, phone, input, 1))
                                .show();
                    } catch (Exception e) { activity.toast(e.getMessage()); }
                }
                break;
        }
    }
}
