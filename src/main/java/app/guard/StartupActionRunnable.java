/*
 * Carries out one StartupActivity choice by mode. Mode 0 calls setEnabled with true and starts a
 * manual review, and mode 1 calls it with false and refreshes the screen. Mode 2 starts a review,
 * 3 opens ActivationActivity, 4 opens security settings and 5 handles notifications. Any other
 * mode finishes the activity. A failed save in modes 0 and 1 only shows a toast.
 */
package app.guard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnobex.app.ActivationActivity;
import com.jalnobex.app.StartupActivity;

public final class StartupActionRunnable implements Runnable {
    public final int mode;
    public final StartupActivity activity;

    public StartupActionRunnable(StartupActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                activity.finish();
                return;
            }
            case 5: {
                // On Android 13 and later, a missing notification permission is requested and this
                // run stops there. When the permission is granted, or on older versions, the
                // settings page of the genesis-startup-review channel opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 79);
                        return;
                    }
                } else {
                    activity.getClass();
                }
                activity.startActivity(new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "genesis-startup-review"));
                return;
            }
            case 4: {
                activity.getClass();
                activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                return;
            }
            case 3: {
                activity.getClass();
                activity.startActivity(new Intent(activity, ActivationActivity.class));
                return;
            }
            case 2: {
                activity.startManualReview();
                return;
            }
            case 1: {
                activity.getClass();
                if (GuardUtils.setEnabled(activity, false)) {
                    activity.refreshScreen();
                    return;
                }
                activity.showToast("No se pudo guardar tu elecci\u00f3n.");
                return;
            }
            case 0: 
        }
        // Reached only from case 0, whose empty case leaves the switch.
        activity.getClass();
        if (GuardUtils.setEnabled(activity, true)) {
            activity.startManualReview();
            return;
        }
        activity.showToast("No se pudo guardar tu elecci\u00f3n.");
    }
}
