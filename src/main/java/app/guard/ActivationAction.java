/*
 * Carries out one step of the activation flow on ExtendedActivationActivity. The integer code
 * fixed at construction picks the action when run() is called. Depending on the code, it advances
 * or redraws the step, saves a consent or enabled flag, opens a settings screen, asks for a
 * permission or role, or confirms the device lock. Request codes 61 to 64 separate the results the
 * activity gets back for the role request, contacts permission, notification permission and
 * credential confirmation. Any code outside 0 to 11 resets the flow to step 1.
 */
package app.guard;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnobex.app.AccountsActivity;
import com.jalnobex.app.ExtendedActivationActivity;
import com.jalnobex.app.SocialNotificationGuard;
import app.messaging.SystemApiHelper;

public final class ActivationAction implements Runnable {
    /**
     * Selects the branch in run(). Each value from 0 to 11 has its own case and every other value
     * falls into default.
     */
    public final int code;
    public final ExtendedActivationActivity activity;

    public ActivationAction(ExtendedActivationActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                activity.advanceStep();
                return;
            case 1:
                activity.openNotificationListenerSettings();
                return;
            case 2:
                // Calling getClass() on the activity throws NullPointerException before any work
                // is done if activity is null.
                activity.getClass();
                // The order matters. A failed SMS consent save stops here with a toast about the
                // default SMS app. Only after it succeeds is the listener permission checked, and
                // the step is redrawn only when the listener is already enabled.
                if (!SocialNotificationGuard.setSmsConsent(activity, true)) {
                    activity.showToast("Comprueba que tengas una app predeterminada de SMS.");
                    return;
                } else if (!SocialNotificationGuard.isListenerEnabled(activity)) {
                    activity.openNotificationListenerSettings();
                    return;
                } else {
                    activity.showStep();
                    return;
                }
            case 3:
                int sdkInt = Build.VERSION.SDK_INT;
                // POST_NOTIFICATIONS is a runtime permission from API 33 on. The request (code 63)
                // returns without opening any settings.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 63);
                    return;
                }
                NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                // Open the channel settings when notifications can be shown, otherwise the app's notification settings.
                boolean channelSettings = notificationManager != null && notificationManager.areNotificationsEnabled() && (sdkInt < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
                Intent intent = new Intent(channelSettings ? "android.settings.CHANNEL_NOTIFICATION_SETTINGS" : "android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                if (channelSettings) {
                    // The channel ID depends on canPostWarnings: "genesis-social-warnings" when it
                    // returns false, otherwise "genesis-personal-blocks".
                    intent.putExtra("android.provider.extra.CHANNEL_ID", !SocialNotificationGuard.canPostWarnings(activity) ? "genesis-social-warnings" : "genesis-personal-blocks");
                }
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    activity.openAppSettings();
                    return;
                }
            case 4:
                activity.getClass();
                // The role request result returns with request code 61.
                activity.startActivityForResult(SystemApiHelper.createRoleRequestIntent(activity.getSystemService(RoleManager.class)), 61);
                return;
            case 5:
                // The contacts permission result returns with request code 62.
                activity.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 62);
                return;
            case 6:
                activity.openAppSettings();
                return;
            case 7:
                KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
                // Without a KeyguardManager or a secure lock, the code skips the confirmation and
                // shows a toast, then opens the security settings.
                if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
                    Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent("Activar tu lista de Génesis", "Confirma el bloqueo de este teléfono.");
                    if (confirmIntent == null) {
                        activity.showToast("No se pudo abrir la comprobación de Android.");
                        return;
                    } else {
                        // The flag is set before the confirmation screen is launched. Its result
                        // returns with request code 64.
                        activity.awaitingUnlock = true;
                        activity.startActivityForResult(confirmIntent, 64);
                        return;
                    }
                }
                activity.showToast("Configura primero un bloqueo seguro para tu teléfono.");
                activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                return;
            case 8:
                activity.getClass();
                // The startup channel is created and the step advanced only after the enabled flag
                // is saved. A failed save leaves the step unchanged and shows a toast.
                if (GuardUtils.setEnabled(activity, true)) {
                    GuardUtils.createStartupChannel(activity);
                    activity.advanceStep();
                    return;
                }
                activity.showToast("No se pudo guardar tu elección.");
                return;
            case 9:
                activity.getClass();
                activity.startActivity(new Intent(activity, AccountsActivity.class));
                // Finishing after the launch removes this screen from the back stack, so Back does
                // not return to activation.
                activity.finish();
                return;
            case 10:
                // Closes the activation screen without saving anything.
                activity.finish();
                return;
            case 11:
                activity.getClass();
                // commit() writes synchronously and returns whether the write succeeded. The
                // listener settings open only once "consent-v1" is stored.
                if (SocialNotificationGuard.getSettings(activity).edit().putBoolean("consent-v1", true).commit()) {
                    activity.openNotificationListenerSettings();
                    return;
                } else {
                    activity.showToast("No se pudo guardar tu elección.");
                    return;
                }
            default:
                // Unknown codes reset the flow to its first step before redrawing.
                activity.step = 1;
                activity.showStep();
                return;
        }
    }
}
