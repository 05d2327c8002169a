/*
 * Stateless static one-line wrappers over platform calls for the call-screening role, WindowInsets
 * builders, the notification delegate and service binding with an executor.
 */
package app.messaging;

import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.view.WindowInsets;

import java.util.concurrent.ExecutorService;

/**
 * RoleManager, WindowInsets.Builder, notification delegates and this bindService form were added
 * in API 29, so callers must check the SDK level first.
 */
public abstract class SystemApiHelper {

    public static Intent createRoleRequestIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }


    public static boolean isCallScreeningHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * Names a fixed package as delegate, which lets that package post notifications on this app's
     * behalf. disableNotificationDelegate clears it with null.
     */
    public static void enableNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void disableNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running. Connection callbacks run on the
     * given executor, and a false result means the bind failed.
     */
    public static boolean bindServiceWithExecutor(Context context, Intent serviceIntent,
            ExecutorService executorService, ServiceConnection serviceConnection) {
        return context.bindService(serviceIntent, Context.BIND_AUTO_CREATE, executorService,
                serviceConnection);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }


}
