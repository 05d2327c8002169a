/*
 * One listener type serves several buttons, and kind decides how target is cast. For kind 1 it
 * first posts MainActivityTask kind 2 to the UI thread. It then finishes a closing activity, sends
 * a ready WebView back to HOME_URL, or falls back to startApp.
 */
package app.actions;

import android.view.View;
import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 runs a stored function and 1 restarts or reloads the chat activity. Any other kind calls
 * handlePrimaryAction on com.jalnobex.app.MainActivity.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            case 1:
                {
                    MainActivity activity = (MainActivity) this.target;
                    activity.runOnUiThread(new MainActivityTask(activity, 2));
                    if (activity.isClosing()) {
                        activity.finish();
                    } else {
                        // A ready WebView is reused: loading stops and HOME_URL loads in the same
                        // view. startApp runs only when the view is not ready or has not been
                        // created.
                        if (activity.webViewReady) {
                            WebView webView = activity.webView;
                            if (webView != null) {
                                webView.stopLoading();
                                WebView currentWebView = activity.webView;
                                if (currentWebView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                                    throw null;
                                }
                                currentWebView.loadUrl(MainActivity.HOME_URL);
                                return;
                            }
                        }
                        activity.startApp();
                    }
                    return;
                }
            default:
                ((com.jalnobex.app.MainActivity) this.target).handlePrimaryAction();
                return;
        }
    }
}
