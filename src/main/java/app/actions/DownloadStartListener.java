/*
 * Starts a system download when the WebView reports one, but only outside call-only mode and only
 * for URLs that UpdateResolver.isAppUrl accepts. The request carries the page's user agent and
 * cookies and is handed to DownloadManager, and a short toast confirms it. Any failure along the
 * way shows a longer error toast instead.
 */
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

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Downloads are ignored, with no toast at all, in call-only mode or for any URL outside
        // the app.
        if (activity.isCallOnly() || !UpdateResolver.isAppUrl(url)) {
            return;
        }
        try {
            Intrinsics.checkNotNull(url);
            // The page's cookies and user agent go with the request, so the server sees the same
            // session; the file lands in Downloads under the name the server suggests.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // Cookies are read for the download URL itself; when the cookie store has none, no
            // Cookie header is sent.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            activity.getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(activity, "Descarga iniciada", Toast.LENGTH_SHORT).show();
        } catch (Exception unused) {
            Toast.makeText(activity, "No se pudo iniciar la descarga. Inténtalo de nuevo.", Toast.LENGTH_LONG).show();
        }
    }
}
