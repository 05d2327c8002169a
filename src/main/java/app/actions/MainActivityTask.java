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

/**
 * Runnable that runs one of several MainActivity actions, chosen by index. The activity keeps
 * instances as startupTimeout and callTimeout, and removeCallbacks matches those same held
 * objects.
 */
public final class MainActivityTask implements Runnable {
    // Selects which of the activity actions this runnable performs.
    public final int index;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        boolean allowedByGroupImportance;
        String str;
        boolean z = false;
        switch (this.index) {
            case 0:
                boolean z2 = MainActivity.DEBUG;
                MainActivity mainActivity = this.activity;
                // Finishes only a call-only screen not marked keepOpen. Otherwise it does nothing.
                if (mainActivity.isCallOnly() && !mainActivity.keepOpen) {
                    mainActivity.finish();
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                // The startup timeout acts once per attempt. It is ignored when startup already
                // finished or the message was already shown. startupTimedOut is set before the
                // message so a repeat run stays silent.
                if (!mainActivity2.startupPending || mainActivity2.startupTimedOut) {
                    return;
                }
                mainActivity2.startupTimedOut = true;
                mainActivity2.showError("IxteRen está tardando demasiado en abrir. Pulsa Reintentar.");
                return;
            case 2:
                // Restarts startup. Both flags are reset so the timeout can fire again. The panel
                // shows only in call-only mode (0 is VISIBLE, 8 is GONE), and status and retry are
                // hidden.
                MainActivity mainActivity3 = this.activity;
                mainActivity3.startupTimedOut = false;
                mainActivity3.startupPending = true;
                View view = mainActivity3.startupPanel;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupPanel");
                    throw null;
                }
                view.setVisibility(mainActivity3.isCallOnly() ? 0 : 8);
                TextView textView = mainActivity3.startupStatus;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                    throw null;
                }
                textView.setText("");
                View view2 = mainActivity3.startupStatus;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                    throw null;
                }
                view2.setVisibility(8);
                View view3 = mainActivity3.startupRetry;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupRetry");
                    throw null;
                }
                view3.setVisibility(8);
                Handler handler = mainActivity3.handler;
                MainActivityTask mainActivityTask = mainActivity3.startupTimeout;
                // Removing before posting keeps at most one startup timeout pending. Each retry
                // restarts the full 15000 ms.
                handler.removeCallbacks(mainActivityTask);
                handler.postDelayed(mainActivityTask, 15000L);
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                boolean z3 = MainActivity.DEBUG;
                // Clearing startupPending turns an already-queued timeout into a no-op. The
                // timeout is also removed from the handler below.
                mainActivity4.startupPending = false;
                // The pending load is flushed only when the page has loaded and the WebView
                // exists.
                if (mainActivity4.pageLoaded && mainActivity4.webView != null) {
                    MainActivity.flushPendingLoad(mainActivity4);
                }
                mainActivity4.handler.removeCallbacks(mainActivity4.startupTimeout);
                View view4 = mainActivity4.startupPanel;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("startupPanel");
                    throw null;
                }
                view4.setVisibility(8);
                // The overlay is detached from root only while overlayShown is true. overlayShown
                // itself is left unchanged.
                if (mainActivity4.overlayShown) {
                    FrameLayout frameLayout = mainActivity4.overlayView;
                    if (frameLayout != null) {
                        ViewGroup viewGroup = mainActivity4.root;
                        if (viewGroup == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("root");
                            throw null;
                        }
                        viewGroup.removeView(frameLayout);
                    }
                    mainActivity4.overlayView = null;
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                WebView webView = mainActivity5.webView;
                if (webView != null) {
                    // Sends the keyboard state in dp, as computed by the insets listener, to the
                    // page. This throws if webView was never set.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-keyboard',{detail:{visible:" + mainActivity5.keyboardVisible + ",height:" + mainActivity5.keyboardHeight + ",viewportHeight:" + mainActivity5.viewportHeight + "}}));", null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            case 5:
                MainActivity mainActivity6 = this.activity;
                // Runs only in the full screen (not call-only), after page load and on a URL
                // accepted by UpdateResolver.isAppUrl.
                if (mainActivity6.isCallOnly() || !mainActivity6.pageLoaded) {
                    return;
                }
                WebView webView2 = mainActivity6.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(webView2.getUrl())) {
                    WebView webView3 = mainActivity6.webView;
                    if (webView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    // The URL is captured before Encryptor.lookup runs. The event below is sent
                    // only if pageLoaded is still true and the page has not navigated away.
                    String url = webView3.getUrl();
                    // detail.opened is true only when Encryptor.lookup returns non-null.
                    if (Encryptor.lookup("trackers", new MainActivityCallback(mainActivity6, 5)) != null) {
                        z = true;
                    }
                    if (!mainActivity6.pageLoaded) {
                        return;
                    }
                    WebView webView4 = mainActivity6.webView;
                    if (webView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (Intrinsics.areEqual(webView4.getUrl(), url)) {
                        WebView webView5 = mainActivity6.webView;
                        if (webView5 != null) {
                            webView5.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:tracker-settings',{detail:{opened:" + z + "}}));", null);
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
                MainActivity mainActivity7 = this.activity;
                // Settings screen choice. Notifications off gives app notification settings.
                // Notifications on with "vobix_calls_chime_v2" importance at least 4
                // (IMPORTANCE_HIGH) gives the full-screen intent screen on API 34+, or app
                // notification settings below that. Any other case gives that channel's settings.
                // A missing channel counts as importance 4.
                str = "android.settings.CHANNEL_NOTIFICATION_SETTINGS";
                NotificationManagerCompat notificationChecker = NotificationManagerCompat.from(mainActivity7);
                boolean areNotificationsEnabled = notificationChecker.areNotificationsEnabled();
                if (areNotificationsEnabled) {
                    NotificationManagerCompat notificationChecker2 = NotificationManagerCompat.from(mainActivity7);
                    if (!notificationChecker2.areNotificationsEnabled()) {
                        allowedByGroupImportance = false;
                    } else {
                        NotificationManager notificationManager = (NotificationManager) mainActivity7.getSystemService(NotificationManager.class);
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("vobix_calls_chime_v2");
                        allowedByGroupImportance = (notificationChannel != null ? notificationChannel.getImportance() : 4) >= 4;
                    }
                    if (allowedByGroupImportance) {
                        str = Build.VERSION.SDK_INT >= 34 ? "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT" : "android.settings.APP_NOTIFICATION_SETTINGS";
                    }
                } else {
                    str = "android.settings.APP_NOTIFICATION_SETTINGS";
                }
                try {
                    // The package URI and both extras go on whichever action was chosen. Each
                    // screen reads what it needs.
                    Intent intent = new Intent(str);
                    intent.setData(Uri.parse("package:".concat(mainActivity7.getPackageName())));
                    intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity7.getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", "vobix_calls_chime_v2");
                    mainActivity7.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    mainActivity7.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:".concat(mainActivity7.getPackageName()))));
                    return;
                }
            case 7:
                boolean z4 = MainActivity.DEBUG;
                this.activity.setFullscreen(false);
                return;
            case 8:
                MainActivity mainActivity8 = this.activity;
                if (mainActivity8.isCallOnly() || !mainActivity8.pageLoaded) {
                    return;
                }
                WebView webView6 = mainActivity8.webView;
                // A null webView just returns here, where cases 5, 15 and default throw.
                if (webView6 == null || !UpdateResolver.isAppUrl(webView6.getUrl())) {
                    return;
                }
                mainActivity8.startActivity(new Intent(mainActivity8, (Class<?>) AppUpdateActivity.class));
                return;
            case 9:
                Intent intent3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                MainActivity mainActivity9 = this.activity;
                intent3.setData(Uri.parse("package:" + mainActivity9.getPackageName()));
                mainActivity9.startActivity(intent3);
                return;
            case 10:
                boolean z5 = MainActivity.DEBUG;
                this.activity.setNotificationsEnabled(true);
                return;
            case 11:
                boolean z6 = MainActivity.DEBUG;
                MainActivity mainActivity10 = this.activity;
                if (mainActivity10.hasNotifications()) {
                    mainActivity10.setNotificationsEnabled(true);
                    return;
                } else {
                    // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so nothing is
                    // requested. The answer comes back under permissionRequestCode.
                    if (Build.VERSION.SDK_INT >= 33) {
                        ActivityCompat.requestPermissions(mainActivity10, new String[]{"android.permission.POST_NOTIFICATIONS"}, mainActivity10.permissionRequestCode);
                        return;
                    }
                    return;
                }
            case 12:
                MainActivity mainActivity11 = this.activity;
                // Channels are created first so the "vobix_messages" settings screen has a channel
                // to show.
                CallNotifier.createChannels(mainActivity11);
                try {
                    Intent intent4 = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent4.putExtra("android.provider.extra.APP_PACKAGE", mainActivity11.getPackageName());
                    intent4.putExtra("android.provider.extra.CHANNEL_ID", "vobix_messages");
                    mainActivity11.startActivity(intent4);
                    return;
                } catch (Exception unused4) {
                    mainActivity11.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:".concat(mainActivity11.getPackageName()))));
                    return;
                }
            case 13:
                MainActivity mainActivity12 = this.activity;
                Handler handler2 = mainActivity12.handler;
                MainActivityTask mainActivityTask2 = mainActivity12.callTimeout;
                // Re-arms the call timeout to 35000 ms and drops any earlier pending one.
                handler2.removeCallbacks(mainActivityTask2);
                mainActivity12.handler.postDelayed(mainActivityTask2, 35000L);
                return;
            case 14:
                MainActivity mainActivity13 = this.activity;
                // Unlike case 0, keepOpen is not checked here.
                if (mainActivity13.isCallOnly()) {
                    mainActivity13.finish();
                    return;
                }
                return;
            case 15:
                MainActivity mainActivity14 = this.activity;
                if (mainActivity14.pageLoaded) {
                    WebView webView7 = mainActivity14.webView;
                    if (webView7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(webView7.getUrl())) {
                        // Targets the MainActivity in com.jalnobex.app, not this package's
                        // activity, and opens its "storage" screen.
                        mainActivity14.startActivity(new Intent(mainActivity14, (Class<?>) com.jalnobex.app.MainActivity.class).putExtra("genesis_screen", "storage"));
                        return;
                    }
                    return;
                }
                return;
            case 16:
                boolean z7 = MainActivity.DEBUG;
                MainActivity mainActivity15 = this.activity;
                ToneController.stopAll(mainActivity15.getTonePlayer());
                // release runs after stopAll, so stopAll still uses a live controller.
                mainActivity15.getTonePlayer().release();
                return;
            case 17:
                boolean z8 = MainActivity.DEBUG;
                this.activity.requestCallPermissions("video");
                return;
            case 18:
                MainActivity mainActivity16 = this.activity;
                if (mainActivity16.pageLoaded) {
                    WebView webView8 = mainActivity16.webView;
                    if (webView8 == null || !UpdateResolver.isAppUrl(webView8.getUrl())) {
                        return;
                    }
                    CallNotifier.instance.triggerRefresh(mainActivity16);
                    return;
                }
                return;
            default:
                MainActivity mainActivity17 = this.activity;
                // The opposite guard to case 5: this runs only in call-only mode. The page's
                // answer about the 'vobix-call-only' class goes to ScriptResultCallback index 0.
                if (!mainActivity17.isCallOnly() || !mainActivity17.pageLoaded) {
                    return;
                }
                WebView webView9 = mainActivity17.webView;
                if (webView9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(webView9.getUrl())) {
                    WebView webView10 = mainActivity17.webView;
                    if (webView10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView10.evaluateJavascript("document.documentElement.classList.contains('vobix-call-only')", new ScriptResultCallback(mainActivity17, 0));
                    return;
                }
                return;
        }
    }
}
