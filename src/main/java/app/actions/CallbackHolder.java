package app.actions;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.ixteren.mobile.MainActivity;

/**
 * The page-controlled back button of MainActivity. The page is asked first (a cancelable
 * 'vobix:native-back' event); ScriptResultCallback then goes back in history or moves the task to
 * the background.
 */
public final class CallbackHolder extends OnBackPressedCallback {
    public final MainActivity owner;

    /**
     * Owned by an activity, it starts enabled.
     */
    public CallbackHolder(MainActivity activity) {
        super(true);
        owner = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = owner.webView;
        if (webView == null) {
            owner.moveTaskToBack(true);
            return;
        }
        ScriptResultCallback callback = new ScriptResultCallback(owner, 1);
        // Without a loaded page there is nobody to ask.
        if (!owner.pageLoaded || !owner.backEnabled) {
            callback.onReceiveValue("false");
            return;
        }
        webView.evaluateJavascript("!window.dispatchEvent(new CustomEvent('vobix:native-back',{cancelable:true}))", callback);
    }
}
