package app.guard;

import android.content.Intent;
import android.os.Build;

import com.jalnobex.app.ActivationActivity;
import com.jalnobex.app.StartupActivity;

/**
 * Modes 0 and 1 save the on or off choice, 2 starts manual review, 3 opens activation, 4 opens
 * security settings, and 5 handles notifications. Any other mode closes the screen.
 */
public final class StartupActionRunnable implements Runnable {
    public final int mode;
    public final StartupActivity activity;

    public StartupActionRunnable(StartupActivity startupActivity, int n) {
        this.mode = n;
        this.activity = startupActivity;
    }

    @Override
    public final void run() {
        StartupActivity startupActivity = this.activity;
        switch (this.mode) {
            default: {
                startupActivity.finish();
                return;
            }
            case 5: {
                int n = StartupActivity.NONE;
                if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33 and above, notifications need the runtime permission. Until it is
                    // granted, this only requests it with code 79, which the permission result
                    // callback receives.
                    if (startupActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        startupActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 79);
                        return;
                    }
                } else {
                    startupActivity.getClass();
                }
                // Opens the system settings for the "genesis-startup-review" channel of this app.
                startupActivity.startActivity(new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", startupActivity.getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", "genesis-startup-review"));
                return;
            }
            case 4: {
                int n = StartupActivity.NONE;
                startupActivity.getClass();
                startupActivity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                return;
            }
            case 3: {
                int n = StartupActivity.NONE;
                startupActivity.getClass();
                startupActivity.startActivity(new Intent(startupActivity, ActivationActivity.class));
                return;
            }
            case 2: {
                int n = StartupActivity.NONE;
                startupActivity.startManualReview();
                return;
            }
            case 1: {
                int n = StartupActivity.NONE;
                startupActivity.getClass();
                // Turning off only refreshes the screen. If the choice cannot be saved, the screen
                // is left as it was and the user is told.
                if (GuardUtils.setEnabled(startupActivity, false)) {
                    startupActivity.refreshScreen();
                    return;
                }
                startupActivity.showToast("No se pudo guardar tu elecci\u00f3n.");
                return;
            }
            case 0: 
        }
        int n = StartupActivity.NONE;
        startupActivity.getClass();
        // Manual review starts only when enabling was actually saved.
        if (GuardUtils.setEnabled(startupActivity, true)) {
            startupActivity.startManualReview();
            return;
        }
        startupActivity.showToast("No se pudo guardar tu elecci\u00f3n.");
    }
}
