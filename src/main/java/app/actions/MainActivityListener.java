package app.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.ixteren.mobile.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.task.TaskRunner;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import util.UpdateResolver;

/**
 * A single class serves activity results, insets and web messages. index picks the branch for
 * messages and results. Insets handling ignores index.
 */
public final class MainActivityListener implements ActivityResultCallback, OnApplyWindowInsetsListener, WebViewCompat.WebMessageListener {
    // Selects which of the activity listeners this instance serves.
    public final int index;
    public final MainActivity activity;

    public MainActivityListener(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onPostMessage(WebView webView, WebMessageCompat message, Uri uri, boolean isMainFrame, JavaScriptReplyProxy reply) {
        boolean sensitive = false;
        switch (this.index) {
            case 2: {
                MainActivity mainActivity = this.activity;
                boolean z2 = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(webView, "<unused var>");
                Intrinsics.checkNotNullParameter(uri, "sourceOrigin");
                Intrinsics.checkNotNullParameter(reply, "reply");
                // Messages are accepted only from the main frame with an origin passing isAppUrl.
                // Others are dropped without a reply.
                if (isMainFrame && UpdateResolver.isAppUrl(uri.toString())) {
                    try {
                        BillingManager billingManager = (BillingManager) mainActivity.billingManager.getValue();
                        String data = message.getData();
                        // A null message body is treated as an empty JSON object.
                        if (data == null) {
                            data = "{}";
                        }
                        JSONObject jSONObject = new JSONObject(data);
                        DispatchFunction dispatchFunction = new DispatchFunction(2, reply);
                        billingManager.getClass();
                        // Billing work runs on the UI thread. The reply proxy is wrapped in
                        // DispatchFunction so the result can be posted back.
                        TaskRunner taskRunner = new TaskRunner(jSONObject, billingManager, dispatchFunction, 14);
                        billingManager.activity.runOnUiThread(taskRunner);
                    } catch (Exception unused) {
                        try {
                            reply.postMessage(new JSONObject().put("ok", false).put("msg", "Solicitud de tienda inválida.").toString());
                        } catch (JSONException ignored) {
                        }
                    }
                }
                return;
            }
            default: {
                boolean z2 = MainActivity.DEBUG;
                Intrinsics.checkNotNullParameter(webView, "<unused var>");
                Intrinsics.checkNotNullParameter(uri, "sourceOrigin");
                Intrinsics.checkNotNullParameter(reply, "<unused var>");
                if (isMainFrame && UpdateResolver.isAppUrl(uri.toString())) {
                    try {
                        String data = message.getData();
                        if (data == null) {
                            data = "{}";
                        }
                        // sensitive stays false when the body is unparsable or lacks the key. The
                        // flag is still applied.
                        sensitive = new JSONObject(data).optBoolean("sensitive", false);
                    } catch (Exception unused) {
                    }
                    MainActivity mainActivity = this.activity;
                    mainActivity.runOnUiThread(new MainStateTask(mainActivity, sensitive, 3));
                }
                return;
            }
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int i;
        int i2;
        boolean z = MainActivity.DEBUG;
        Intrinsics.checkNotNullParameter(view, "view");
        // 7 is statusBars|navigationBars|captionBar (1|2|4) and 8 is ime.
        Insets systemBars = insets.getInsets(7);
        Intrinsics.checkNotNullExpressionValue(systemBars, "getInsets(...)");
        Insets ime = insets.getInsets(8);
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        boolean imeVisible = insets.isVisible(8);
        // Only system bars become padding. The keyboard is reported to the page instead of padded.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        MainActivity mainActivity = this.activity;
        float f2 = mainActivity.getResources().getDisplayMetrics().density;
        // Density is clamped to at least 1 so converting px to dp never enlarges a value.
        if (f2 < 1.0f) {
            f2 = 1.0f;
        }
        // The keyboard counts as visible only when its inset exceeds the bottom bar. Example: ime
        // 900 px, bar 126 px, density 2.625 gives (900-126)/2.625 = 294.9, so height is 295 dp.
        mainActivity.keyboardVisible = imeVisible && ime.bottom > systemBars.bottom;
        boolean z2 = mainActivity.keyboardVisible;
        if (z2) {
            float keyboardDp = (ime.bottom - systemBars.bottom) / f2;
            if (Float.isNaN(keyboardDp)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            i = Math.round(keyboardDp);
            if (i < 0) {
                i = 0;
            }
        } else {
            i = 0;
        }
        mainActivity.keyboardHeight = i;
        if (mainActivity.keyboardVisible) {
            // Viewport is decor height above the keyboard, at least 1 dp while it is shown,
            // otherwise 0. Example: (2400-900)/2.625 = 571.4, so 571 dp.
            float viewportDp = (mainActivity.getWindow().getDecorView().getHeight() - ime.bottom) / f2;
            if (Float.isNaN(viewportDp)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            i2 = Math.round(viewportDp);
            if (i2 < 1) {
                i2 = 1;
            }
        } else {
            i2 = 0;
        }
        mainActivity.viewportHeight = i2;
        View view2 = mainActivity.webView;
        if (view2 == null) {
            return insets;
        }
        // The event is posted to the WebView and skipped while there is none. Insets are returned
        // unconsumed so child views still receive them.
        view2.post(new MainActivityTask(mainActivity, 4));
        return insets;
    }

    // The picked files, as WebChromeClient.FileChooserParams.parseResult gives them for RESULT_OK:
    // the data URI, or every item of a multiple choice; null when there is none.
    static Uri[] pickedUris(Intent data) {
        if (data == null) {
            return null;
        }
        android.content.ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }

    @Override
    public final void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
        switch (this.index) {
            case 0:
                MainActivity mainActivity2 = this.activity;
                String str = mainActivity2.pendingUrl;
                // pendingUrl is consumed whatever the result is.
                mainActivity2.pendingUrl = null;
                if (result.getResultCode() == -1 && str != null && !StringsKt.isBlank(str) && mainActivity2.pageLoaded && mainActivity2.webView != null) {
                    // Sets a window 300000 ms (5 minutes) ahead on elapsedRealtime, which
                    // wall-clock changes do not move.
                    mainActivity2.adminUntil = SystemClock.elapsedRealtime() + 300000;
                    WebView webView = mainActivity2.webView;
                    if (webView != null) {
                        webView.loadUrl(str);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                // The toast appears only on cancel. RESULT_OK without a loadable URL stays silent.
                if (result.getResultCode() != -1) {
                    Toast.makeText(mainActivity2, "Acceso administrativo cancelado.", 0).show();
                    return;
                }
                return;
            case 4:
                MainActivity mainActivity3 = this.activity;
                ValueCallback<Uri[]> valueCallback2 = mainActivity3.fileChooserCallback;
                if (valueCallback2 != null) {
                    Uri[] uriArr = null;
                    // A null array tells the WebView chooser it was cancelled. With no picked
                    // data, the camera output URI is used.
                    if (result.getResultCode() == -1) {
                        Uri[] parseResult = pickedUris(result.getData());
                        if (parseResult == null && mainActivity3.cameraUri != null) {
                            parseResult = new Uri[]{mainActivity3.cameraUri};
                        }
                        uriArr = parseResult;
                    }
                    valueCallback2.onReceiveValue(uriArr);
                    // Both are cleared after answering, so the callback is answered once.
                    mainActivity3.fileChooserCallback = null;
                    mainActivity3.cameraUri = null;
                }
                return;
            default:
                MainActivity mainActivity = this.activity;
                byte[] bArr = mainActivity.pendingImageBytes;
                // pendingImageBytes is consumed before the result is checked.
                mainActivity.pendingImageBytes = null;
                if (result.getResultCode() == -1) {
                    Intent intent = result.getData();
                    if ((intent != null ? intent.getData() : null) != null) {
                        if (bArr == null) {
                            mainActivity.sendImageStatus("error");
                            return;
                        }
                        Intrinsics.checkNotNull(intent);
                        Uri data = intent.getData();
                        Intrinsics.checkNotNull(data);
                        // The bytes are written to the chosen URI on a new thread, off the UI
                        // thread.
                        Thread thread = new Thread(new TaskRunner(mainActivity, data, bArr, 11));
                        thread.start();
                        return;
                    }
                }
                // A non-OK result or a missing URI reports "cancelled". OK with no bytes reports
                // "error".
                mainActivity.sendImageStatus("cancelled");
                return;
        }
    }
}
