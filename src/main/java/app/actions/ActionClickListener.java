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

/**
 * Shared click listener. actionKind fixes which types target and argument must have, and a
 * mismatched pairing fails with ClassCastException only at click time.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final Object argument;
    public final int actionKind;
    public final Object target;

    public ActionClickListener(Object obj, int i, Object obj2) {
        this.actionKind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.argument;
        Object obj2 = this.target;
        switch (this.actionKind) {
            case 1:
                Runnable runnable = (Runnable) obj;
                int i = ActivationActivity.FIRST_STEP;
                ActivationActivity activationActivity = (ActivationActivity) obj2;
                activationActivity.getClass();
                // Only RuntimeException from the runnable is turned into a toast; other throwables
                // still propagate out of onClick.
                try {
                    runnable.run();
                    return;
                } catch (RuntimeException e) {
                    activationActivity.showToast("No se pudo abrir. Puedes continuar y revisarlo más tarde.");
                    return;
                }
            case 2:
                int i2 = FamilyActivity.NONE;
                ((FamilyActivity) obj2).runGuarded((Runnable) obj);
                return;
            case 3:
                Runnable runnable2 = (Runnable) obj;
                BaseGuardActivity baseGuardActivity = (BaseGuardActivity) obj2;
                baseGuardActivity.getClass();
                try {
                    runnable2.run();
                    return;
                } catch (RuntimeException e2) {
                    baseGuardActivity.showToast("No se pudo completar. Puedes volver a intentarlo.");
                    return;
                }
            case 4:
                int i3 = IndependentActivity.DEFAULT_VALUE;
                ((IndependentActivity) obj2).runSafely((Runnable) obj);
                return;
            case 5:
                int i4 = MainActivity.backgroundColor;
                MainActivity mainActivity = (MainActivity) obj2;
                mainActivity.getClass();
                String phone = ((StringPair) obj).second;
                // While admin is locked, nothing is copied. ensureUnlocked is called and the user
                // has to click again.
                if (!mainActivity.isAdminUnlocked()) {
                    mainActivity.ensureUnlocked();
                    return;
                }
                try {
                    String normalizePhone = GuardUtils.normalizePhone(phone);
                    ClipboardManager clipboardManager = (ClipboardManager) mainActivity.getSystemService("clipboard");
                    if (clipboardManager == null) {
                        mainActivity.toast("No se pudo abrir el portapapeles.");
                    } else {
                        ClipData newPlainText = ClipData.newPlainText("Número de teléfono", normalizePhone);
                        PersistableBundle persistableBundle = new PersistableBundle();
                        // Flags the clip as sensitive so the system can hide its text in clipboard
                        // previews.
                        persistableBundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        newPlainText.getDescription().setExtras(persistableBundle);
                        clipboardManager.setPrimaryClip(newPlainText);
                        mainActivity.toast("Número copiado. Puedes pegarlo donde necesites.");
                    }
                    return;
                } catch (RuntimeException e3) {
                    mainActivity.toast("No se pudo copiar el número.");
                    return;
                }
            // Every actionKind other than 1 to 5 lands here and requires a MainActivity target and
            // a Runnable argument.
            default:
                Runnable runnable3 = (Runnable) obj;
                int i5 = MainActivity.backgroundColor;
                MainActivity mainActivity2 = (MainActivity) obj2;
                mainActivity2.getClass();
                try {
                    runnable3.run();
                    return;
                } catch (Exception e4) {
                    mainActivity2.toast("No se pudo completar. Tus datos no se han enviado.");
                    return;
                }
        }
    }
}
