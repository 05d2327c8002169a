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

/**
 * Function1 that runs one of several MainActivity callbacks, chosen by index. Every branch returns
 * Unit.
 */
public final class MainActivityCallback implements Function1 {
    // Selects which of the activity callbacks this function performs.
    public final int index;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                JSONObject detail = (JSONObject) obj;
                boolean z = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(detail, "detail");
                WebView webView = this.activity.webView;
                if (webView != null) {
                    // JSONObject.toString yields JSON text, which is a valid JS object literal, so
                    // detail is inlined directly.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:device-contacts',{detail:" + detail + "}));", null);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            case 1:
                JSONObject response = (JSONObject) obj;
                boolean z2 = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(response, "response");
                MainActivity mainActivity = this.activity;
                WebView webView2 = mainActivity.webView;
                // Purchases reach the page only while it is on an app URL. Otherwise the response
                // is dropped.
                if (webView2 != null && UpdateResolver.isAppUrl(webView2.getUrl())) {
                    // quote turns the JSON into a JS string literal and JSON.parse rebuilds it, so
                    // quotes in the data cannot end the script text.
                    String quote = JSONObject.quote(response.toString());
                    WebView webView3 = mainActivity.webView;
                    if (webView3 != null) {
                        webView3.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:store-purchases',{detail:JSON.parse(" + quote + ")}));", null);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            case 2:
                String route = (String) obj;
                boolean z3 = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(route, "route");
                MainActivity mainActivity2 = this.activity;
                // The route is handled on the UI thread by MainActionTask index 1.
                mainActivity2.runOnUiThread(new MainActionTask(mainActivity2, route, 1));
                return Unit.INSTANCE;
            case 3:
                MainActivity mainActivity3 = this.activity;
                String action = (String) obj;
                boolean z4 = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(action, "action");
                Intent intent = mainActivity3.getIntent();
                // A copy of the current intent keeps its extras and adds call_action. It goes
                // through onNewIntent as a new delivery.
                Intent putExtra = new Intent(intent).putExtra("call_action", action);
                Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                mainActivity3.onNewIntent(putExtra);
                if (mainActivity3.overlayShown) {
                    FrameLayout frameLayout = mainActivity3.overlayView;
                    if (frameLayout != null) {
                        ViewGroup viewGroup = mainActivity3.root;
                        if (viewGroup == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("root");
                            throw null;
                        }
                        viewGroup.removeView(frameLayout);
                    }
                    mainActivity3.overlayView = null;
                }
                return Unit.INSTANCE;
            case 4:
                // Cases 4 and default behave the same: they start the given intent.
                Intent it = (Intent) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                this.activity.startActivity(it);
                return Unit.INSTANCE;
            default:
                Intent it2 = (Intent) obj;
                Intrinsics.checkNotNullParameter(it2, "it");
                this.activity.startActivity(it2);
                return Unit.INSTANCE;
        }
    }
}
