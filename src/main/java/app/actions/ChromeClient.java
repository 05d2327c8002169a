/*
 * WebChromeClient for MainActivity that routes page permission requests and file chooser requests
 * through the activity's state. A geolocation prompt stores the origin and callback on the
 * activity, then either enables geolocation at once or asks for location permission. Other page
 * permission requests are handed to a DispatchRunnable on the UI thread. A file chooser replaces
 * any earlier pending callback; when capture is requested for images or video without camera
 * permission, it asks for that permission before launching.
 */
package app.actions;

import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixteren.mobile.MainActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import app.task.DispatchRunnable;
import util.UpdateResolver;

/**
 * Page permission and file chooser hooks. Geolocation only goes ahead when both the requesting
 * origin and the loaded page pass isAppUrl.
 */
public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        // Turns geolocation off when WebView withdraws the prompt.
        this.activity.setGeolocationEnabled(false);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Geolocation is switched off before each decision, so a denied or pending request leaves
        // it off.
        activity.setGeolocationEnabled(false);
        if (UpdateResolver.isAppUrl(origin)) {
            WebView webView = activity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            if (UpdateResolver.isAppUrl(webView.getUrl())) {
                // Both are kept on the activity because the callback is not answered here when
                // permission still has to be asked for.
                activity.geolocationOrigin = origin;
                activity.geolocationCallback = callback;
                if (activity.hasLocationPermission()) {
                    activity.setGeolocationEnabled(true);
                    return;
                }
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"}, activity.geolocationRequestCode);
                return;
            }
        }
        // Denied with retain false, so the choice is not remembered and a later request prompts
        // again.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        activity.runOnUiThread(new DispatchRunnable(activity, 16, request));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Only the same request object is cleared, so canceling a stale request does not drop a
        // newer one.
        if (Intrinsics.areEqual(activity.pendingPermissionRequest, request)) {
            activity.pendingPermissionRequest = null;
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        ValueCallback previousCallback = activity.fileChooserCallback;
        // WebView expects every chooser callback to be answered; the earlier one gets null,
        // meaning no files.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;
        if (fileChooserParams.isCaptureEnabled()) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            Intrinsics.checkNotNullExpressionValue(acceptTypes, "getAcceptTypes(...)");
            List list = java.util.Arrays.asList(acceptTypes);
            if (!list.isEmpty()) {
                // Capturing photos or videos needs the camera permission first.
                for (String acceptType : (List<String>) list) {
                    if (!acceptType.startsWith("image/") && !acceptType.startsWith("video/")) {
                        continue;
                    }
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    activity.pendingFileChooserParams = fileChooserParams;
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, activity.cameraRequestCode);
                    return true;
                }
            }
        }
        activity.launchFileChooser(fileChooserParams);
        // Returning true tells WebView that the app now owns filePathCallback.
        return true;
    }
}
