package app.actions;

import android.app.Activity;

/**
 * API 27 and later: the call screen shows over the lock screen and wakes the display.
 */
public abstract class LockScreenHelper {
    public static void showOverLockScreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
