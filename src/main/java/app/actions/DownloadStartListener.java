package app.actions;

import android.app.DownloadManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.ixteren.mobile.MainActivity;

import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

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
            // The page's cookies and user agent go with the request, so the server sees the same
            // session; the file lands in Downloads under the name the server suggests.
            String fileName = URLUtil.guessFileName(str, str3, str4);
            DownloadManager.Request buildRequest = new DownloadManager.Request(Uri.parse(str))
                    .setMimeType(str4)
                    .addRequestHeader("User-Agent", str2)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            String cookies = CookieManager.getInstance().getCookie(str);
            if (cookies != null) {
                buildRequest.addRequestHeader("Cookie", cookies);
            }
            mainActivity.getSystemService(DownloadManager.class).enqueue(buildRequest);
            Toast.makeText(mainActivity, "Descarga iniciada", 0).show();
        } catch (Exception unused) {
            Toast.makeText(mainActivity, "No se pudo iniciar la descarga. Inténtalo de nuevo.", 1).show();
        }
    }
}
