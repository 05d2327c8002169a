package app.actions;

import android.app.DownloadManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.ixteren.mobile.MainActivity;

import io.StreamCloser;
import kotlin.jvm.internal.Intrinsics;
import web.UpdateResolver;

/**
 * Turns WebView downloads into DownloadManager requests.
 */
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        boolean z = MainActivity.DEBUG;
        MainActivity mainActivity = this.activity;
        // Ignored in call-only mode and for URLs isAppUrl rejects.
        if (mainActivity.isCallOnly() || !UpdateResolver.isAppUrl(str)) {
            return;
        }
        try {
            Intrinsics.checkNotNull(str);
            DownloadManager.Request buildRequest = StreamCloser.buildRequest(mainActivity, str, str2, str3, str4);
            mainActivity.getSystemService(DownloadManager.class).enqueue(buildRequest);
            Toast.makeText(mainActivity, "Descarga iniciada", 0).show();
        } catch (Exception unused) {
            Toast.makeText(mainActivity, "No se pudo iniciar la descarga. Inténtalo de nuevo.", 1).show();
        }
    }
}
