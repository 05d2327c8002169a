package app.actions;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;

import com.ixteren.mobile.MainActivity;

/**
 * Builds a value per kind. Cases 0, 1 and the default create a new manager on every call.
 */
public final class ActivityValueProvider implements Function0<Object> {
    public final MainActivity activity;
    public final int kind;

    public ActivityValueProvider(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                boolean flag = MainActivity.DEBUG;
                MainActivity mainActivity = this.activity;
                MainActivityCallback callback = new MainActivityCallback(mainActivity, 2);
                return new AudioRouteManager(mainActivity, callback);
            case 1:
                boolean flag2 = MainActivity.DEBUG;
                return new VoicePlaybackManager(this.activity);
            case 2:
                MainActivity mainActivity2 = this.activity;
                // The URL is returned only when the page has loaded, the app is online and isAppUrl
                // accepts it; otherwise null.
                if (mainActivity2.pageLoaded && !mainActivity2.isOffline()) {
                    WebView webView = mainActivity2.webView;
                    if (util.UpdateResolver.isAppUrl(webView.getUrl())) {
                        WebView webView2 = mainActivity2.webView;
                        return webView2.getUrl();
                    }
                }
                return null;
            case 3:
                MainActivity mainActivity3 = this.activity;
                boolean flag3 = MainActivity.DEBUG;
                // Any Throwable from reading the session is caught, so this case always returns a
                // String and never throws.
                String str = "";
                try {
                    str = new SessionStore(mainActivity3).readSession();
                } catch (Throwable th) {
                }
                return str;
            default:
                boolean flag4 = MainActivity.DEBUG;
                MainActivity mainActivity4 = this.activity;
                MainActivityCallback callback2 = new MainActivityCallback(mainActivity4, 1);
                return new BillingManager(mainActivity4, callback2);
        }
    }
}
