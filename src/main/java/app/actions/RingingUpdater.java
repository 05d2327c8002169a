package app.actions;

import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 stops the chime of one call (an empty id stops whatever chimes). Kind 1 runs after the
 * incoming camera preview was released and tells the page that the camera is free for the
 * request id it gave.
 */
public final class RingingUpdater implements Function0<Object> {
    public final int kind;
    public final String callId;
    public final Object target;

    public RingingUpdater(String callId, CallChimeController controller) {
        this.kind = 0;
        this.callId = callId;
        this.target = controller;
    }

    public RingingUpdater(MainActivity activity, String requestId) {
        this.kind = 1;
        this.callId = requestId;
        this.target = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                CallChimeController chime = (CallChimeController) this.target;
                if (this.callId.length() == 0 || this.callId.equals(chime.tag)) {
                    chime.stop();
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                WebView webView = activity.webView;
                if (webView != null && !activity.isFinishing()) {
                    String detail = JSONObject.quote(this.callId);
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:incoming-camera-released',{detail:{requestId:" + detail + "}}));", null);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
