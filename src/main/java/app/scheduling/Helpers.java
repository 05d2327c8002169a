package app.scheduling;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ixteren.mobile.CallKeepAliveService;
import com.ixteren.mobile.MainActivity;

public final class Helpers {
    private Helpers() {
    }

    /**
     * Starts the call's foreground service. Android may refuse it: IllegalStateException when the
     * app may not start a foreground service now, SecurityException when the microphone or camera
     * permission is missing; the caller tells the user.
     */
    public static void startKeepAlive(MainActivity activity, boolean video) {
        // The service types need these permissions when it starts; without them it could not
        // run, so the start is refused here where the caller can still tell the user.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || (video && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            throw new SecurityException("call permissions missing");
        }
        Intent intent = new Intent(activity, CallKeepAliveService.class).putExtra("video", video);
        ContextCompat.startForegroundService(activity, intent);
        activity.callServiceRunning = true;
    }
}
