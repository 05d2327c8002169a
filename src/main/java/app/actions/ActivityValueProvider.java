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

    public ActivityValueProvider(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivityCallback callback = new MainActivityCallback(activity, 2);
                return new AudioRouteManager(activity, callback);
            case 1:
                return new VoicePlaybackManager(this.activity);
            case 2:
                // The URL is returned only when the page has loaded, the app is online and isAppUrl
                // accepts it; otherwise null.
                if (activity.pageLoaded && !activity.isOffline()) {
                    WebView webView = activity.webView;
                    if (util.UpdateResolver.isAppUrl(webView.getUrl())) {
                        return webView.getUrl();
                    }
                }
                return null;
            case 3:
                // Any Throwable from reading the session is caught, so this case always returns a
                // String and never throws.
                String session = "";
                try {
                    session = new SessionStore(activity).readSession();
                } catch (Throwable th) {
                }
                return session;
            default:
                MainActivityCallback billingCallback = new MainActivityCallback(activity, 1);
                return new BillingManager(activity, billingCallback);
        }
    }
}
