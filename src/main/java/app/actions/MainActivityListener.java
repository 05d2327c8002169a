/*
 * Routes three kinds of platform callback back into MainActivity: web messages posted from the
 * page, window-inset changes, and results of launched activities. The index picks the branch in
 * onPostMessage and onActivityResult, while onApplyWindowInsets ignores it. Web messages are
 * honoured only from the main frame of an app URL and become tasks run on the UI thread. Inset
 * changes are stored on the activity as keyboard and viewport sizes and then sent to the page by
 * MainActivityTask 4. Activity results consume the pending state held on the activity.
 */
package app.actions;

import android.app.Activity;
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

public final class MainActivityListener implements ActivityResultCallback, OnApplyWindowInsetsListener, WebViewCompat.WebMessageListener {
    // Selects which of the activity listeners this instance serves.
    public final int index;
    public final MainActivity activity;

    public MainActivityListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onPostMessage(WebView webView, WebMessageCompat message, Uri uri, boolean isMainFrame, JavaScriptReplyProxy reply) {
        boolean sensitive = false;
        switch (this.index) {
            case 2: {
                Intrinsics.checkNotNullParameter(webView, "<unused var>");
                Intrinsics.checkNotNullParameter(uri, "sourceOrigin");
                Intrinsics.checkNotNullParameter(reply, "reply");
                // Messages from subframes or from origins that isAppUrl rejects are dropped
                // without any reply.
                if (isMainFrame && UpdateResolver.isAppUrl(uri.toString())) {
                    try {
                        BillingManager billingManager = (BillingManager) activity.billingManager.getValue();
                        String data = message.getData();
                        // A message with no data is treated as an empty JSON object.
                        if (data == null) {
                            data = "{}";
                        }
                        JSONObject request = new JSONObject(data);
                        DispatchFunction dispatchFunction = new DispatchFunction(2, reply);
                        billingManager.getClass();
                        // The request and billing manager go to TaskRunner kind 14, posted to the
                        // UI thread; the reply proxy travels with it inside DispatchFunction 2.
                        TaskRunner taskRunner = new TaskRunner(request, billingManager, dispatchFunction, 14);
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
                Intrinsics.checkNotNullParameter(webView, "<unused var>");
                Intrinsics.checkNotNullParameter(uri, "sourceOrigin");
                Intrinsics.checkNotNullParameter(reply, "<unused var>");
                if (isMainFrame && UpdateResolver.isAppUrl(uri.toString())) {
                    try {
                        String data = message.getData();
                        if (data == null) {
                            data = "{}";
                        }
                        // A missing sensitive field or unparsable data leaves sensitive false, and
                        // MainStateTask 3 still runs with that value.
                        sensitive = new JSONObject(data).optBoolean("sensitive", false);
                    } catch (Exception unused) {
                    }
                    activity.runOnUiThread(new MainStateTask(activity, sensitive, 3));
                }
                return;
            }
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int keyboardHeight;
        int viewportHeight;
        Intrinsics.checkNotNullParameter(view, "view");
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(systemBars, "getInsets(...)");
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        // Only the system bars pad the view; the keyboard inset is not subtracted here but
        // reported to the page as sizes in dp.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        float density = activity.getResources().getDisplayMetrics().density;
        // Density is held at 1 or more, so dividing by it never enlarges a pixel count.
        if (density < 1.0f) {
            density = 1.0f;
        }
        // The keyboard counts as visible only if its inset rises above the system-bar inset, since
        // both are measured from the bottom edge.
        activity.keyboardVisible = imeVisible && ime.bottom > systemBars.bottom;
        if (activity.keyboardVisible) {
            // Example: density 2.75, ime.bottom 900 px and systemBars.bottom 63 px give 837 / 2.75
            // = 304.4, rounded to 304 dp.
            float keyboardDp = (ime.bottom - systemBars.bottom) / density;
            if (Float.isNaN(keyboardDp)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            keyboardHeight = Math.round(keyboardDp);
            if (keyboardHeight < 0) {
                keyboardHeight = 0;
            }
        } else {
            keyboardHeight = 0;
        }
        activity.keyboardHeight = keyboardHeight;
        if (activity.keyboardVisible) {
            // The viewport is the decor view's height above the keyboard: with a 2400 px decor
            // view and the numbers above, 1500 / 2.75 = 545.45 rounds to 545 dp. It is held at 1
            // or more while the keyboard shows, so 0 means no keyboard.
            float viewportDp = (activity.getWindow().getDecorView().getHeight() - ime.bottom) / density;
            if (Float.isNaN(viewportDp)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            viewportHeight = Math.round(viewportDp);
            if (viewportHeight < 1) {
                viewportHeight = 1;
            }
        } else {
            viewportHeight = 0;
        }
        activity.viewportHeight = viewportHeight;
        View webView = activity.webView;
        if (webView == null) {
            return insets;
        }
        // The event is posted on the WebView so it runs later on the UI thread; with no WebView
        // yet, the sizes are only stored.
        webView.post(new MainActivityTask(activity, 4));
        return insets;
    }

    // The picked files, as WebChromeClient.FileChooserParams.parseResult gives them for RESULT_OK:
    // the data URI, or every item of a multiple choice; null when there is none.
    static Uri[] pickedUris(Intent data) {
        if (data == null) {
            return null;
        }
        android.content.ClipData clip = data.getClipData();
        // Clip data wins over the single data URI whenever it has at least one item.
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
    public final void onActivityResult(Object value) {
        ActivityResult result = (ActivityResult) value;
        switch (this.index) {
            case 0:
                // pendingUrl is taken and cleared first, so a later result can never reuse it.
                String url = activity.pendingUrl;
                activity.pendingUrl = null;
                if (result.getResultCode() == Activity.RESULT_OK && url != null && !StringsKt.isBlank(url) && activity.pageLoaded && activity.webView != null) {
                    // Sets adminUntil to 300000 ms (five minutes) past the current
                    // elapsedRealtime, then opens the pending URL.
                    activity.adminUntil = SystemClock.elapsedRealtime() + 300000;
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.loadUrl(url);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                // A successful result that fails the other checks, such as a blank URL or a page
                // not yet loaded, is dropped silently; only a non-OK result shows the toast.
                if (result.getResultCode() != Activity.RESULT_OK) {
                    Toast.makeText(activity, "Acceso administrativo cancelado.", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 4:
                // The chooser callback is answered once and then it and cameraUri are cleared; a
                // null value tells the WebView nothing was chosen.
                ValueCallback<Uri[]> callback = activity.fileChooserCallback;
                if (callback != null) {
                    Uri[] uris = null;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri[] picked = pickedUris(result.getData());
                        // When an OK result carries no URIs, the stored cameraUri is returned as
                        // the single choice.
                        if (picked == null && activity.cameraUri != null) {
                            picked = new Uri[]{activity.cameraUri};
                        }
                        uris = picked;
                    }
                    callback.onReceiveValue(uris);
                    activity.fileChooserCallback = null;
                    activity.cameraUri = null;
                }
                return;
            default:
                byte[] imageBytes = activity.pendingImageBytes;
                // pendingImageBytes is consumed before the result is checked.
                activity.pendingImageBytes = null;
                // Only an OK result with a data URI goes on; any other result reports 'cancelled'
                // through sendImageStatus.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if ((intent != null ? intent.getData() : null) != null) {
                        // A URI without bytes to go with it reports 'error' instead.
                        if (imageBytes == null) {
                            activity.sendImageStatus("error");
                            return;
                        }
                        Intrinsics.checkNotNull(intent);
                        Uri data = intent.getData();
                        Intrinsics.checkNotNull(data);
                        // TaskRunner kind 11 gets the URI and bytes on a new thread, keeping that
                        // work off the UI thread.
                        Thread thread = new Thread(new TaskRunner(activity, data, imageBytes, 11));
                        thread.start();
                        return;
                    }
                }
                activity.sendImageStatus("cancelled");
                return;
        }
    }
}
