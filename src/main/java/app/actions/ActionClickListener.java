/*
 * Dispatches a view click by actionKind, casting target to the activity type that kind expects and
 * argument to a Runnable or, for kind 5, a StringPair. Kinds 1 and 3 and the default run the
 * Runnable themselves and turn a caught exception into a Spanish toast on the target. Kinds 2 and
 * 4 hand the Runnable to the target's own guarded runner instead. Kind 5 copies a normalized phone
 * number to the clipboard, but only once the main activity reports the admin as unlocked. The
 * casts sit outside the try blocks, so a mismatched target or argument throws ClassCastException
 * out of onClick.
 */
package app.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.PersistableBundle;
import android.view.View;

import com.jalnobex.app.ActivationActivity;
import com.jalnobex.app.FamilyActivity;
import com.jalnobex.app.IndependentActivity;
import com.jalnobex.app.MainActivity;

import app.guard.BaseGuardActivity;
import app.guard.GuardUtils;
import app.guard.StringPair;

public final class ActionClickListener implements View.OnClickListener {
    public final Object argument;
    public final int actionKind;
    public final Object target;

    public ActionClickListener(Object target, int actionKind, Object argument) {
        this.actionKind = actionKind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionKind) {
            case 1:
                Runnable runnable = (Runnable) argument;
                ActivationActivity activationActivity = (ActivationActivity) target;
                // getClass() dereferences target, so a null target throws NullPointerException
                // before the Runnable runs.
                activationActivity.getClass();
                try {
                    runnable.run();
                    return;
                } catch (RuntimeException e) {
                    activationActivity.showToast("No se pudo abrir. Puedes continuar y revisarlo más tarde.");
                    return;
                }
            case 2:
                ((FamilyActivity) target).runGuarded((Runnable) argument);
                return;
            case 3:
                Runnable guardedRunnable = (Runnable) argument;
                BaseGuardActivity baseGuardActivity = (BaseGuardActivity) target;
                baseGuardActivity.getClass();
                try {
                    guardedRunnable.run();
                    return;
                } catch (RuntimeException e) {
                    baseGuardActivity.showToast("No se pudo completar. Puedes volver a intentarlo.");
                    return;
                }
            case 4:
                ((IndependentActivity) target).runSafely((Runnable) argument);
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                String phone = ((StringPair) argument).second;
                // While locked, the click only asks for unlocking through ensureUnlocked and
                // copies nothing, so the user must click again after unlocking.
                if (!mainActivity.isAdminUnlocked()) {
                    mainActivity.ensureUnlocked();
                    return;
                }
                try {
                    String normalized = GuardUtils.normalizePhone(phone);
                    ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService("clipboard");
                    if (clipboardManager == null) {
                        mainActivity.toast("No se pudo abrir el portapapeles.");
                    } else {
                        ClipData clip = ClipData.newPlainText("Número de teléfono", normalized);
                        PersistableBundle extras = new PersistableBundle();
                        // This extra marks the clip as sensitive, which tells the system to hide
                        // its text in clipboard previews.
                        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        clip.getDescription().setExtras(extras);
                        clipboardManager.setPrimaryClip(clip);
                        mainActivity.toast("Número copiado. Puedes pegarlo donde necesites.");
                    }
                    return;
                } catch (RuntimeException e) {
                    // Any RuntimeException from normalizePhone or the clipboard calls ends here,
                    // so a number that cannot be normalized shows this toast and nothing is
                    // copied.
                    mainActivity.toast("No se pudo copiar el número.");
                    return;
                }
            // Every actionKind other than 1 to 5 lands here and requires a MainActivity target and
            // a Runnable argument.
            default:
                Runnable action = (Runnable) argument;
                MainActivity activity = (MainActivity) target;
                activity.getClass();
                try {
                    action.run();
                    return;
                } catch (Exception e) {
                    activity.toast("No se pudo completar. Tus datos no se han enviado.");
                    return;
                }
        }
    }
}
