/*
 * Receives evaluateJavascript results for MainActivity, with kind picking the reaction. Kind 0
 * shows the WebView and posts MainActivityTask kind 3 once the script returns JSON true. Other
 * kinds handle a back press: a true result means the page canceled the back event. Anything else
 * either goes back in the WebView history or moves the task to the background.
 */
package app.actions;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

public final class ScriptResultCallback implements ValueCallback {
    public final int kind;
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // Results arrive as JSON text, so a boolean true is the string "true".
        String result = (String) value;
        switch (kind) {
            case 0:
                if (Intrinsics.areEqual(result, "true")) {
                    WebView webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView.setAlpha(1.0F);
                    activity.runOnUiThread(new MainActivityTask(activity, 3));
                }
                return;
            default:
                if (!Intrinsics.areEqual(result, "true")) {
                    WebView webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    String url = webView.getUrl();
                    // A null URL or a null path counts as the empty path, which is one of the main
                    // pages.
                    String path = Uri.parse(url == null ? "" : url).getPath();
                    String currentPath = path == null ? "" : path;
                    // On the main pages the app goes to the background instead of back.
                    if (!java.util.Arrays.asList(new String[]{"", "/", "/index.html", "/inbox.html"}).contains(currentPath)) {
                        WebView historyWebView = activity.webView;
                        if (historyWebView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        if (historyWebView.canGoBack()) {
                            WebView backWebView = activity.webView;
                            if (backWebView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                            backWebView.goBack();
                            return;
                        }
                    }
                    activity.moveTaskToBack(true);
                }
                return;
        }
    }
}
