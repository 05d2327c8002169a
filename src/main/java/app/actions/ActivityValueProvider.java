package app.actions;

import android.webkit.WebView;

import com.ixteren.mobile.MainActivity;

/**
 * Builds a value per kind. Cases 0, 1 and the default create a new manager on every call.
 */
public final class ActivityValueProvider implements Z1.a_2 {
    public final MainActivity activity;
    public final int kind;

    public ActivityValueProvider(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                boolean flag = MainActivity.staticFlag;
                MainActivity mainActivity = this.activity;
                ActivityCallback callback = new ActivityCallback(mainActivity, 2);
                return new AudioRouteManager(mainActivity, callback);
            case 1:
                boolean flag2 = MainActivity.staticFlag;
                return new VoicePlaybackManager(this.activity);
            case 2:
                MainActivity mainActivity2 = this.activity;
                // The URL is returned only when the page has loaded, the app is online and u.d_2.j
                // accepts it; otherwise null.
                if (mainActivity2.pageLoaded && !mainActivity2.isOffline()) {
                    WebView webView = mainActivity2.webView;
                    if (u.d_2.j(webView.getUrl())) {
                        WebView webView2 = mainActivity2.webView;
                        return webView2.getUrl();
                    }
                }
                return null;
            case 3:
                MainActivity mainActivity3 = this.activity;
                boolean flag3 = MainActivity.staticFlag;
                Object obj;
                // Any Throwable from reading the session is caught and wrapped, so this case
                // always returns a String and never throws.
                try {
                    obj = new SessionStore(mainActivity3).readSession();
                } catch (Throwable th) {
                    obj = new R1.d_2(th);
                }
                String str = "";
                if (!(obj instanceof R1.d_2)) {
                    str = (String) obj;
                }
                return str;
            default:
                boolean flag4 = MainActivity.staticFlag;
                MainActivity mainActivity4 = this.activity;
                ActivityCallback callback2 = new ActivityCallback(mainActivity4, 1);
                return new BillingManager(mainActivity4, callback2);
        }
    }
}
