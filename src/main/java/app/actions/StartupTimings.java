package app.actions;

import android.os.SystemClock;
import android.util.Log;

import com.ixteren.mobile.MainActivity;

/**
 * Logs how long the window took to reach each load step since the process started.
 */
public final class StartupTimings {
    private static final long START = SystemClock.elapsedRealtime();

    private StartupTimings() {
    }

    public static void mark(MainActivity activity, String label) {
        Log.d("VobixStartup", label + " ms=" + (SystemClock.elapsedRealtime() - START) + " callOnly=" + activity.isCallOnly());
    }
}
