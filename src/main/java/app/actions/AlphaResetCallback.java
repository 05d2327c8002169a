package app.actions;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows the given WebView once the script result is JSON true, then posts MainActivityTask kind 3 to
 * the UI thread.
 */
public final class AlphaResetCallback implements ValueCallback {
    public final WebView webView;
    public final MainActivity activity;

    public AlphaResetCallback(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        if (Intrinsics.areEqual((String) value, "true")) {
            this.webView.setAlpha(1.0f);
            // Throws NullPointerException if the activity is null.
            activity.getClass();
            activity.runOnUiThread(new MainActivityTask(activity, 3));
        }
    }
}
