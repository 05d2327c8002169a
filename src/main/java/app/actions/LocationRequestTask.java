/*
 * Starts a family location share request that comes from the page. After the activity, WebView and
 * URL checks, it validates the request id and replaces any pending request. It then resolves the
 * request at once when location permission is held, or asks for fine and coarse location.
 */
package app.actions;

import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.ixteren.mobile.MainActivity;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

public final class LocationRequestTask implements Runnable {
    public final MainActivity activity;
    public final String requestId;
    public final String shareId;
    public final long expiresAt;

    public LocationRequestTask(MainActivity activity, String requestId, String shareId, long expiresAt) {
        this.activity = activity;
        this.requestId = requestId;
        this.shareId = shareId;
        this.expiresAt = expiresAt;
    }

    @Override
    public final void run() {
        if (!activity.isClosing() && activity.webViewReady) {
            WebView webView = activity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            if (UpdateResolver.isAppUrl(webView.getUrl())) {
                // Request ids may only hold letters, digits and dashes.
                Pattern pattern = Pattern.compile("[a-zA-Z0-9-]{1,80}");
                Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                // matches() needs the whole id to fit the pattern: "abc-123" passes, while "abc_1"
                // and an empty id fail, and a failed id is dropped with no reply.
                if (pattern.matcher(requestId).matches()) {
                    // An older pending request is resolved with false first, so only the newest
                    // one waits.
                    if (activity.pendingFamilyLocation != null) {
                        activity.resolveFamilyLocation(false);
                    }
                    activity.pendingFamilyLocation = new PendingFamilyLocation(shareId, expiresAt, requestId);
                    if (activity.hasLocationPermission()) {
                        activity.resolveFamilyLocation(true);
                        return;
                    }
                    // The pending request stays stored while the permission dialog is open.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"}, activity.familyLocationRequestCode);
                    return;
                }
            }
        }
    }
}
