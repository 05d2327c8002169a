/*
 * Runs one setup action for the activation screen, chosen by the action code given at
 * construction. run switches on that code and calls back into the activity: it asks Android for
 * the call screening role, the contacts or notification permission, opens settings, moves to the
 * next step, or confirms the device lock. Results come back to the activity under request codes 61
 * to 64. Any code above 7 closes the activity.
 */
package app.guard;

import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnobex.app.ActivationActivity;

import app.messaging.SystemApiHelper;

public final class ActivationStep implements Runnable {
    public final int action;
    public final ActivationActivity activity;

    public ActivationStep(ActivationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // Code 0 sets the activity to step 1 and redraws it.
            case 0:
                activity.step = 1;
                activity.showStep();
                return;
            case 1:
                // Starts the role request; the activity gets its result back with request code 61.
                activity.startActivityForResult(SystemApiHelper.createRoleRequestIntent(activity.getSystemService(RoleManager.class)), 61);
                return;
            case 2:
                String[] permissions = {"android.permission.READ_CONTACTS"};
                activity.requestPermissions(permissions, 62);
                return;
            case 3:
                activity.openAppSettings();
                return;
            case 4:
                int sdkInt = Build.VERSION.SDK_INT;
                String permission = "android.permission.POST_NOTIFICATIONS";
                // Before API 33 the notification permission is not requested at runtime, so that
                // case and a granted permission both go straight to settings.
                if (sdkInt < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    activity.openNotificationSettings();
                    return;
                }
                // Only reached on API 33 or later, when the permission is not yet granted.
                activity.requestPermissions(new String[]{permission}, 63);
                return;
            case 5:
                activity.openNotificationSettings();
                return;
            case 6:
                activity.advanceStep();
                return;
            case 7:
                KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
                // Without a secure lock there is nothing to confirm, so the user is sent to the
                // security settings instead.
                if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
                    activity.showToast("Configura primero un bloqueo seguro para tu teléfono.");
                    activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
                Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent("Activar tu lista de Génesis", "Confirma el bloqueo de este teléfono.");
                // A null intent ends this action with a message and leaves the activity's state
                // unchanged.
                if (confirmIntent == null) {
                    activity.showToast("No se pudo abrir la comprobación de Android.");
                    return;
                } else {
                    // The pending flag is set before the credential screen starts, so it is
                    // already true when the result arrives under code 64.
                    activity.awaitingUnlock = true;
                    activity.startActivityForResult(confirmIntent, 64);
                    return;
                }
            default:
                activity.finish();
                return;
        }
    }
}
