/*
 * Applies one boolean to a MainActivity, chosen by an integer code. The codes report an image save
 * status, set the speaker route, decide whether tracking is active, toggle FLAG_SECURE on the
 * window, or, by default, set back handling.
 */
package app.actions;

import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

// Applies a boolean state change to the activity; the action selects which one.
public final class MainStateTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final boolean flag;

    public MainStateTask(MainActivity activity, boolean flag, int action) {
        this.action = action;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                String status = flag ? "saved" : "error";
                activity.sendImageStatus(status);
                return;
            }
            case 1: {
                activity.speakerOn = flag;
                // The audio route is reapplied right after speakerOn changes, so the new value
                // takes effect at once.
                MainActivity.applyAudioRoute(activity);
                return;
            }
            case 2: {
                boolean active = false;
                // Tracking is active only when flag is set, call and web are both ready, and the
                // WebView shows an app URL. Every other case writes false.
                if (flag && activity.callReady && activity.webReady) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        if (UpdateResolver.isAppUrl(webView.getUrl())) {
                            active = true;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                activity.trackerActive = active;
                return;
            }
            case 3: {
                // The page shows private content: screenshots and the recents preview are blocked
                // while it does.
                if (flag) {
                    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                }
                return;
            }
            default: {
                // Ignored during a call. Otherwise backEnabled takes flag, and the back callback
                // holder is enabled whichever value flag has.
                if (!activity.isInCall()) {
                    activity.backEnabled = flag;
                    activity.backCallbackHolder.setEnabled(true);
                }
                return;
            }
        }
    }
}
