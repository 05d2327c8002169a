/*
 * Adapts single-argument callbacks for MainActivity, and the index fixed at construction picks
 * what invoke does with its value. Cases 0 and 1 forward JSON to the loaded page as window
 * CustomEvents. Case 2 passes a route to a MainActionTask on the UI thread, and case 3 re-delivers
 * the current intent with a call action and drops the overlay. Every other index starts the given
 * Intent. Each case casts the value to its own expected type, so a wrong argument type fails with
 * ClassCastException.
 */
package app.actions;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixteren.mobile.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

public final class MainActivityCallback implements Function1 {
    // Selects which of the activity callbacks this function performs.
    public final int index;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.index) {
            case 0:
                JSONObject detail = (JSONObject) value;
                Intrinsics.checkNotNullParameter(detail, "detail");
                WebView webView = this.activity.webView;
                if (webView != null) {
                    // The JSON object's text is spliced in as a JavaScript object literal; a
                    // missing WebView throws instead of dropping the event.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:device-contacts',{detail:" + detail + "}));", null);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            case 1:
                JSONObject response = (JSONObject) value;
                Intrinsics.checkNotNullParameter(response, "response");
                WebView pageWebView = activity.webView;
                // Purchases are sent only when the current page is an app URL; with no WebView
                // this case just returns, unlike case 0.
                if (pageWebView != null && UpdateResolver.isAppUrl(pageWebView.getUrl())) {
                    // The JSON text is quoted into a JavaScript string literal and parsed again in
                    // the page, so it reaches the page as one string argument.
                    String quotedResponse = JSONObject.quote(response.toString());
                    WebView targetWebView = activity.webView;
                    if (targetWebView != null) {
                        targetWebView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:store-purchases',{detail:JSON.parse(" + quotedResponse + ")}));", null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            case 2:
                String route = (String) value;
                Intrinsics.checkNotNullParameter(route, "route");
                // The route is handled on the UI thread by MainActionTask action 1.
                activity.runOnUiThread(new MainActionTask(activity, route, 1));
                return Unit.INSTANCE;
            case 3:
                String action = (String) value;
                Intrinsics.checkNotNullParameter(action, "action");
                Intent intent = activity.getIntent();
                // A copy of the launch intent carries the extra, so the activity's own intent is
                // left unchanged while onNewIntent handles the action.
                Intent redelivery = new Intent(intent).putExtra("call_action", action);
                Intrinsics.checkNotNullExpressionValue(redelivery, "putExtra(...)");
                activity.onNewIntent(redelivery);
                // The overlay is detached only when overlayShown is true; overlayView is then
                // cleared even if it was already null, and overlayShown itself is not reset here.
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
                }
                return Unit.INSTANCE;
            case 4:
                // Index 4 and all other indexes start the passed Intent; MainActivityTask case 5
                // builds its callback with index 5, which lands in the default branch.
                Intent it = (Intent) value;
                Intrinsics.checkNotNullParameter(it, "it");
                this.activity.startActivity(it);
                return Unit.INSTANCE;
            default:
                Intent intentToStart = (Intent) value;
                Intrinsics.checkNotNullParameter(intentToStart, "it");
                this.activity.startActivity(intentToStart);
                return Unit.INSTANCE;
        }
    }
}
