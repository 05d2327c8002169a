package app.guard;

import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;

import com.jalnobex.app.ActivationActivity;

import app.messaging.SystemApiHelper;

/**
 * Runs one activation step selected by the code given at construction, and any code above 7 closes
 * the activity.
 */
public final class ActivationStep implements Runnable {
    public final int action;
    public final ActivationActivity activity;

    public ActivationStep(ActivationActivity activationActivity, int i) {
        this.action = i;
        this.activity = activationActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ActivationActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.step = 1;
                activity.showStep();
                return;
            case 1:
                int i = ActivationActivity.FIRST_STEP;
                // Request codes 61 to 64 must match the result handlers in ActivationActivity, or
                // the answers to these requests are lost.
                activity.startActivityForResult(SystemApiHelper.createRoleRequestIntent(activity.getSystemService(RoleManager.class)), 61);
                return;
            case 2:
                int i2 = ActivationActivity.FIRST_STEP;
                String[] strArr = {"android.permission.READ_CONTACTS"};
                activity.requestPermissions(strArr, 62);
                return;
            case 3:
                int i4 = ActivationActivity.FIRST_STEP;
                activity.openAppSettings();
                return;
            case 4:
                int i5 = ActivationActivity.FIRST_STEP;
                int i6 = Build.VERSION.SDK_INT;
                String str = "android.permission.POST_NOTIFICATIONS";
                // Before API 33 the notification permission is not requested at runtime, and 0
                // means granted, so both cases go straight to settings.
                if (i6 < 33 || activity.checkSelfPermission(str) == 0) {
                    activity.openNotificationSettings();
                    return;
                }
                activity.requestPermissions(new String[]{str}, 63);
                return;
            case 5:
                int i8 = ActivationActivity.FIRST_STEP;
                activity.openNotificationSettings();
                return;
            case 6:
                int i9 = ActivationActivity.FIRST_STEP;
                activity.advanceStep();
                return;
            case 7:
                int i10 = ActivationActivity.FIRST_STEP;
                KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
                // Activation needs a secure screen lock, and a missing KeyguardManager is treated
                // the same as no lock.
                if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
                    activity.showToast("Configura primero un bloqueo seguro para tu teléfono.");
                    activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
                Intent createConfirmDeviceCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent("Activar tu lista de Génesis", "Confirma el bloqueo de este teléfono.");
                // This intent can come back null, so that case only shows a message and launches
                // nothing.
                if (createConfirmDeviceCredentialIntent == null) {
                    activity.showToast("No se pudo abrir la comprobación de Android.");
                    return;
                } else {
                    // The flag is set before launching so the result for code 64 can be told apart
                    // from other returns.
                    activity.awaitingUnlock = true;
                    activity.startActivityForResult(createConfirmDeviceCredentialIntent, 64);
                    return;
                }
            default:
                activity.finish();
                return;
        }
    }
}
