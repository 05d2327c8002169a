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
        int i = action;
        MainActivity mainActivity = activity;
        boolean z = flag;

        switch (i) {
            case 0: {
                boolean debug = MainActivity.DEBUG;
                // true reports "saved" and false reports "error".
                String string = z ? "saved" : "error";
                mainActivity.sendImageStatus(string);
                return;
            }
            case 1: {
                mainActivity.speakerOn = z;
                MainActivity.applyAudioRoute(mainActivity);
                return;
            }
            case 2: {
                // The tracker is active only when the flag, call readiness and web readiness all
                // hold and the page is an app URL. A false flag always clears it. The web view is
                // read only when the first three hold.
                boolean z2 = false;
                if (z && mainActivity.callReady && mainActivity.webReady) {
                    WebView webView = mainActivity.webView;
                    if (webView != null) {
                        if (UpdateResolver.isAppUrl(webView.getUrl())) {
                            z2 = true;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                mainActivity.trackerActive = z2;
                return;
            }
            case 3: {
                // The page shows private content: screenshots and the recents preview are blocked
                // while it does.
                if (z) {
                    mainActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    mainActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                }
                return;
            }
            default: {
                // Ignored during a call. The holder stays enabled whichever way the flag goes.
                if (!mainActivity.isInCall()) {
                    mainActivity.backEnabled = z;
                    mainActivity.backCallbackHolder.setEnabled(true);
                }
                return;
            }
        }
    }
}
