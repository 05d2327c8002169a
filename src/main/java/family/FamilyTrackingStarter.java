package family;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.ixteren.mobile.FamilyLocationService;

import core.AppServices;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts family location sharing and talks to the server about it. */
public final class FamilyTrackingStarter {
    private FamilyTrackingStarter() {
    }

    /**
     * Starts the foreground sharing service for shareId until now + durationMs. Refused (false) for
     * a malformed share id or no location permission.
     */
    public static boolean start(Context context, String shareId, String token, long durationMs) {
        if (shareId == null || !shareId.matches("[a-zA-Z0-9-]{1,80}") || token == null) {
            return false;
        }
        boolean fine = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return false;
        }
        Intent intent = new Intent(context, FamilyLocationService.class)
                .putExtra("share_id", shareId)
                .putExtra("token", token)
                .putExtra("expires_at", System.currentTimeMillis() + durationMs);
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (RuntimeException notAllowed) {
            return false;
        }
    }

    /** Sends one fix for the service's share (DispatchRunnable kind 13). */
    public static void upload(FamilyLocationService service, Location location) {
        try {
            JSONObject body = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lon", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("at", Instant.ofEpochMilli(location.getTime()).toString());
            AppServices.request("POST", "/api/family/shares/" + service.shareId + "/location", service.token, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the server the share stopped (DispatchRunnable kind 14). */
    public static void stop(String shareId, String token) {
        if (shareId.isEmpty() || token.isEmpty()) return;
        AppServices.request("POST", "/api/family/shares/" + shareId + "/stop", token, new JSONObject());
    }
}
