/*
 * Runs one of many MainActivity actions, picked by the index fixed at construction; the activity
 * keeps instances such as startupTimeout and callTimeout and posts them on its handler. Several
 * cases form the startup cycle: case 2 re-arms the 15-second startupTimeout, case 1 shows the
 * startup error once while startup is pending, and case 3 ends startup and cancels the timeout.
 * Other cases send native state to the page by evaluating JavaScript, open system settings
 * screens, or finish the activity in call-only mode. Cases that touch the page mostly check
 * pageLoaded and UpdateResolver.isAppUrl first.
 */
package app.actions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixteren.mobile.AppUpdateActivity;
import com.ixteren.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import crypto.Encryptor;
import util.UpdateResolver;

public final class MainActivityTask implements Runnable {
    // Selects which of the activity actions this runnable performs.
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean chimeImportanceHigh;
        String action;
        boolean opened = false;
        switch (this.index) {
            case 0:
                // Finishes the activity only in call-only mode when keepOpen is false; case 14
                // finishes in call-only mode regardless of keepOpen.
                if (activity.isCallOnly() && !activity.keepOpen) {
                    activity.finish();
                    return;
                }
                return;
            case 1:
                // Acts only while startup is pending and has not already timed out, so the error
                // shows once per startup attempt until case 2 resets the flags.
                if (!activity.startupPending || activity.startupTimedOut) {
                    return;
                }
                activity.startupTimedOut = true;
                activity.showError("IxteRen está tardando demasiado en abrir. Pulsa Reintentar.");
                return;
            case 2:
                // Restarts startup. Both flags are reset so the timeout can fire again. The panel
                // shows only in call-only mode, and status and retry are hidden.
                activity.startupTimedOut = false;
                activity.startupPending = true;
                // Each view must be set on the activity; if one is not, an uninitialized-property
                // exception is thrown, and the flags above are already changed when that happens.
                View startupPanel = activity.startupPanel;
                if (startupPanel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupPanel");
                    throw null;
                }
                startupPanel.setVisibility(activity.isCallOnly() ? View.VISIBLE : View.GONE);
                TextView statusText = activity.startupStatus;
                if (statusText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                    throw null;
                }
                statusText.setText("");
                View statusView = activity.startupStatus;
                if (statusView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                    throw null;
                }
                statusView.setVisibility(View.GONE);
                View retryButton = activity.startupRetry;
                if (retryButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupRetry");
                    throw null;
                }
                retryButton.setVisibility(View.GONE);
                Handler handler = activity.handler;
                MainActivityTask startupTimeout = activity.startupTimeout;
                // Removing any pending timeout before posting keeps a single 15000 ms (15 s)
                // timer, counted from the latest restart.
                handler.removeCallbacks(startupTimeout);
                handler.postDelayed(startupTimeout, 15000L);
                return;
            case 3:
                // flushPendingLoad runs only when the page has loaded and a WebView exists; the
                // startup timeout is cancelled either way.
                activity.startupPending = false;
                if (activity.pageLoaded && activity.webView != null) {
                    MainActivity.flushPendingLoad(activity);
                }
                activity.handler.removeCallbacks(activity.startupTimeout);
                View panel = activity.startupPanel;
                if (panel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupPanel");
                    throw null;
                }
                panel.setVisibility(View.GONE);
                // The overlay is removed as in MainActivityCallback case 3: overlayView is cleared
                // and overlayShown is left as it is.
                if (activity.overlayShown) {
                    FrameLayout overlay = activity.overlayView;
                    if (overlay != null) {
                        ViewGroup root = activity.root;
                        if (root == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("root");
                            throw null;
                        }
                        root.removeView(overlay);
                    }
                    activity.overlayView = null;
                    return;
                }
                return;
            case 4:
                WebView webView = activity.webView;
                if (webView != null) {
                    // Sends the sizes stored by MainActivityListener.onApplyWindowInsets, for
                    // example {visible:true,height:304,viewportHeight:545}; a hidden keyboard
                    // sends false with both sizes 0. A missing WebView throws.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-keyboard',{detail:{visible:" + activity.keyboardVisible + ",height:" + activity.keyboardHeight + ",viewportHeight:" + activity.viewportHeight + "}}));", null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            case 5:
                // Skipped in call-only mode, before the page loads, and on pages outside the app.
                if (activity.isCallOnly() || !activity.pageLoaded) {
                    return;
                }
                WebView pageView = activity.webView;
                if (pageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The lookup runs only on an app page, and detail.opened starts out false.
                if (UpdateResolver.isAppUrl(pageView.getUrl())) {
                    WebView urlView = activity.webView;
                    if (urlView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The URL is captured before Encryptor.lookup runs. The event below is sent
                    // only if pageLoaded is still true and the page has not navigated away.
                    String url = urlView.getUrl();
                    // detail.opened is true only when Encryptor.lookup returns non-null.
                    if (Encryptor.lookup("trackers", new MainActivityCallback(activity, 5)) != null) {
                        opened = true;
                    }
                    // pageLoaded is checked again because the lookup ran in between.
                    if (!activity.pageLoaded) {
                        return;
                    }
                    WebView currentView = activity.webView;
                    if (currentView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (Intrinsics.areEqual(currentView.getUrl(), url)) {
                        WebView eventView = activity.webView;
                        if (eventView != null) {
                            eventView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:tracker-settings',{detail:{opened:" + opened + "}}));", null);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    }
                    return;
                }
                return;
            case 6:
                // Settings screen choice. Notifications off gives app notification settings.
                // Notifications on with "vobix_calls_chime_v2" importance at least IMPORTANCE_HIGH
                // gives the full-screen intent screen on API 34+, or app notification settings
                // below that. Any other case gives that channel's settings. A missing channel
                // counts as IMPORTANCE_HIGH.
                action = "android.settings.CHANNEL_NOTIFICATION_SETTINGS";
                NotificationManagerCompat notificationChecker = NotificationManagerCompat.from(activity);
                boolean areNotificationsEnabled = notificationChecker.areNotificationsEnabled();
                if (areNotificationsEnabled) {
                    NotificationManagerCompat notificationRecheck = NotificationManagerCompat.from(activity);
                    if (!notificationRecheck.areNotificationsEnabled()) {
                        chimeImportanceHigh = false;
                    } else {
                        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("vobix_calls_chime_v2");
                        // Example: a channel at IMPORTANCE_DEFAULT gives false, so that channel's
                        // own settings open; a channel at IMPORTANCE_HIGH, or no channel, leads to
                        // the full-screen intent screen on API 34 and above.
                        chimeImportanceHigh = (notificationChannel != null ? notificationChannel.getImportance() : NotificationManager.IMPORTANCE_HIGH) >= NotificationManager.IMPORTANCE_HIGH;
                    }
                    if (chimeImportanceHigh) {
                        action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT" : "android.settings.APP_NOTIFICATION_SETTINGS";
                    }
                } else {
                    action = "android.settings.APP_NOTIFICATION_SETTINGS";
                }
                // The package data and both extras go on whichever action was chosen above; if
                // starting it throws, the app details screen opens instead.
                try {
                    Intent intent = new Intent(action);
                    intent.setData(Uri.parse("package:".concat(activity.getPackageName())));
                    intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", "vobix_calls_chime_v2");
                    activity.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:".concat(activity.getPackageName()))));
                    return;
                }
            case 7:
                this.activity.setFullscreen(false);
                return;
            case 8:
                // The update screen opens only outside call-only mode, once the page has loaded,
                // and while it shows an app URL; a null WebView just returns here.
                if (activity.isCallOnly() || !activity.pageLoaded) {
                    return;
                }
                WebView updateCheckView = activity.webView;
                if (updateCheckView == null || !UpdateResolver.isAppUrl(updateCheckView.getUrl())) {
                    return;
                }
                activity.startActivity(new Intent(activity, AppUpdateActivity.class));
                return;
            case 9:
                // Opens this app's system details screen through a package: URI.
                Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                detailsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(detailsIntent);
                return;
            case 10:
                // Turns notifications on without checking permission, unlike case 11.
                this.activity.setNotificationsEnabled(true);
                return;
            case 11:
                // With notification access already granted, notifications are turned on directly;
                // otherwise API 33 and later ask for POST_NOTIFICATIONS under the activity's
                // permissionRequestCode, and older versions do nothing.
                if (activity.hasNotifications()) {
                    activity.setNotificationsEnabled(true);
                    return;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, activity.permissionRequestCode);
                        return;
                    }
                    return;
                }
            case 12:
                // Channels are created before the settings screen for channel 'vobix_messages'
                // opens; if that screen cannot start, app details open instead.
                CallNotifier.createChannels(activity);
                try {
                    Intent channelIntent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    channelIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    channelIntent.putExtra("android.provider.extra.CHANNEL_ID", "vobix_messages");
                    activity.startActivity(channelIntent);
                    return;
                } catch (Exception unused) {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:".concat(activity.getPackageName()))));
                    return;
                }
            case 13:
                // Restarts the 35000 ms (35 s) call timeout; the earlier posting is removed first
                // so only one stays queued.
                Handler timeoutHandler = activity.handler;
                MainActivityTask callTimeout = activity.callTimeout;
                timeoutHandler.removeCallbacks(callTimeout);
                activity.handler.postDelayed(callTimeout, 35000L);
                return;
            case 14:
                if (activity.isCallOnly()) {
                    activity.finish();
                    return;
                }
                return;
            case 15:
                // The storage screen opens only after the page has loaded and while it shows an
                // app URL.
                if (activity.pageLoaded) {
                    WebView storageCheckView = activity.webView;
                    if (storageCheckView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(storageCheckView.getUrl())) {
                        // Targets the MainActivity in com.jalnobex.app, not this package's
                        // activity, and opens its "storage" screen.
                        activity.startActivity(new Intent(activity, com.jalnobex.app.MainActivity.class).putExtra("genesis_screen", "storage"));
                        return;
                    }
                    return;
                }
                return;
            case 16:
                // All tones are stopped before the tone player is released.
                ToneController.stopAll(activity.getTonePlayer());
                activity.getTonePlayer().release();
                return;
            case 17:
                this.activity.requestCallPermissions("video");
                return;
            case 18:
                // A refresh goes through CallNotifier.instance only when the loaded page is an app
                // URL; unlike most cases, a null WebView returns quietly here.
                if (activity.pageLoaded) {
                    WebView refreshCheckView = activity.webView;
                    if (refreshCheckView == null || !UpdateResolver.isAppUrl(refreshCheckView.getUrl())) {
                        return;
                    }
                    CallNotifier.instance.triggerRefresh(activity);
                    return;
                }
                return;
            default:
                // The opposite guard to case 5: this runs only in call-only mode. The page's
                // answer about the 'vobix-call-only' class goes to ScriptResultCallback kind 0.
                if (!activity.isCallOnly() || !activity.pageLoaded) {
                    return;
                }
                WebView callOnlyCheckView = activity.webView;
                if (callOnlyCheckView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(callOnlyCheckView.getUrl())) {
                    WebView scriptView = activity.webView;
                    if (scriptView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The result arrives later as the JSON text of the boolean, true or false.
                    scriptView.evaluateJavascript("document.documentElement.classList.contains('vobix-call-only')", new ScriptResultCallback(activity, 0));
                    return;
                }
                return;
        }
    }
}
