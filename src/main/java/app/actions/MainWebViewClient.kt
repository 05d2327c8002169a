/*
 * Routes each navigation of a MainActivity's WebView and reacts to its page lifecycle and failures
 * by writing flags the activity shares, such as pageCommitted, navigationPending, hasLoadError,
 * startupDone, pendingUrl and webViewReady. A load starts with the view hidden at alpha 0. It is
 * faded in on commit or finish only for an app URL with no error flag set. A call-only window runs
 * a script on finish to check for an open call panel, and otherwise closes after a delay.
 * Main-frame network, HTTP, TLS and renderer failures set hasLoadError and show a retry message.
 * shouldOverrideUrlLoading keeps app URLs inside, gates one admin path behind device credentials
 * and hands gesture-started external links to other apps.
 */
package app.actions

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.ixteren.mobile.AppUpdateActivity
import com.ixteren.mobile.CallKeepAliveService
import com.ixteren.mobile.MainActivity

import java.net.URI
import util.UpdateResolver
import java.util.Locale

/**
 * Keeps each window on IxteRen pages: a call-only window hosts only /chat.html, and anything
 * else is blocked or handed to another app.
 */
class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        activity.pageCommitted = false
        super.onPageStarted(view, url, favicon)
        activity.isLoading = false
        // The view is hidden before the path check, so a rejected page never shows before finish;
        // an accepted chat page stays hidden until onPageFinished confirms a call.
        if (activity.isCallOnly) {
            view?.alpha = 0f
            // In a call-only window, any page other than IxteRen /chat.html closes the window
            // instead of loading.
            if (!UpdateResolver.isAppUrl(url) || Uri.parse(url).path != "/chat.html") {
                view?.stopLoading()
                activity.finish()
                return
            }
        }
        if (!UpdateResolver.isAppUrl(url)) {
            view?.stopLoading()
            activity.showError("Este enlace se abre fuera de IxteRen. Pulsa Reintentar para volver.")
            return
        }
        // The main WebView stays hidden until onPageCommitVisible or onPageFinished fades it in.
        activity.runOnUiThread { activity.webView.alpha = 0f }
        activity.navigationPending = false
        activity.recordUrl(url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String) {
        super.onPageCommitVisible(view, url)
        // Checking hasLoadError keeps an error screen from being covered by a faded-in page.
        if (activity.isCallOnly || activity.hasLoadError || !UpdateResolver.isAppUrl(url)) return
        activity.runOnUiThread { activity.fadeInMainWebView() }
    }

    override fun onPageFinished(view: WebView?, url: String) {
        super.onPageFinished(view, url)
        // The label is taken now, before startupDone is set below, so the first main-window load
        // is logged as the end of startup.
        val label = if (MainActivity.startupDone) "main_page_finished" else "startup_finished"
        // The mark is posted to the view's message queue, so it runs after this callback returns.
        activity.webView.post { StartupTimings.mark(activity, label) }
        activity.updateState()
        if (!activity.hasLoadError && UpdateResolver.isAppUrl(url)) {
            // Only a successful app-page load in the main window ends startup; call-only loads and
            // failed loads leave startupDone unchanged.
            if (!activity.isCallOnly) {
                MainActivity.startupDone = true
            }
            if (activity.isCallOnly) {
                // Call-only windows stay open only while a call panel is actually showing.
                view?.evaluateJavascript(
                    "document.documentElement.classList.contains('vobix-call-only') && !!document.querySelector('#callVideoArea.open,#incomingCallPanel.open')"
                ) { hasCall ->
                    if (hasCall.trim().asJsBoolean()) {
                        StartupTimings.mark(activity, "call_window_ready")
                        view?.alpha = 1f
                        activity.scheduleCallModeFailSafe()
                        return@evaluateJavascript
                    }
                    // With no open call panel, the window closes after 1000 ms unless a load error
                    // is showing or the activity is already destroyed by then.
                    activity.handler.postDelayed({
                        if (!activity.hasLoadError && !activity.isDestroyed) activity.finish()
                    }, 1_000)
                }
                return
            } else {
                activity.runOnUiThread { activity.fadeInMainWebView() }
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Sub-resource failures, such as an image, are ignored; only a failed main-frame load
        // raises the error flag.
        if (request?.isForMainFrame == true) { activity.hasLoadError = true; activity.showError("No se pudo conectar con IxteRen. Pulsa Reintentar.") }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        // A missing response counts as status 0 and is ignored; for example, a main-frame 404 or
        // 500 raises the error, while a 304 does not.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
            activity.hasLoadError = true
            activity.showError("IxteRen no respondió correctamente. Pulsa Reintentar.")
        }
    }
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The handler is cancelled without calling super, so the load never goes on with the
        // unverified certificate.
        handler?.cancel()
        activity.showError("No se puede verificar la conexión segura. Inténtalo de nuevo más tarde.")
    }
    /**
     * Returning true tells WebView the renderer loss is handled; the dead view is detached and
     * destroyed, and webViewReady is cleared because this view cannot be used again.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        activity.webViewReady = false
        activity.hasLoadError = true
        (view?.parent as? ViewGroup)?.removeView(view)
        view?.destroy()
        // The keep-alive service is stopped only if flagged as running, and the flag is cleared
        // either way.
        if (activity.callServiceRunning) activity.stopService(Intent(activity, CallKeepAliveService::class.java))
        activity.callServiceRunning = false
        activity.showError("La vista de IxteRen se detuvo en Android. Pulsa Reintentar para recuperarla.")
        return true
    }
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A request with no URL is blocked.
        val url = request?.url?.toString() ?: return true
        // Unlike the check in onPageStarted, this one compares only the path and does not require
        // an app URL.
        if (activity.isCallOnly && request.isForMainFrame && Uri.parse(url).path != "/chat.html") {
            activity.finish()
            return true
        }
        if (!activity.isCallOnly && request.isForMainFrame && UpdateResolver.isAppUrl(url)) {
            // rawPath keeps percent-encoding, so an encoded form of the path does not match; a URL
            // that URI cannot parse gives null and falls through.
            val path = runCatching { URI(url).rawPath }.getOrNull()
            if (path == "/genesis.html") {
                activity.webView.loadUrl("https://chat.example/genesis-auto.html")
                return true
            }
        }
        if (UpdateResolver.isAppUrl(url)) {
            val internalUri = Uri.parse(url)
            // The update screen opens natively only on a user gesture in the main window; without
            // one, the page loads in the WebView through the return below.
            if (!activity.isCallOnly && request.isForMainFrame && request.hasGesture() && internalUri.path == "/app-updates.html") {
                activity.startActivity(Intent(activity, AppUpdateActivity::class.java))
                return true
            }
            // Returning false lets WebView load every other app URL itself.
            if (activity.isCallOnly || !request.isForMainFrame || internalUri.path != "/propietario-vobix") return false
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime ignores wall-clock changes. Before adminUntil, the page
            // loads without a new credential prompt.
            if (now < activity.adminUntil) return false
            // A credential check is already pending.
            if (activity.pendingUrl != null) return true
            val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguard.isDeviceSecure) {
                Toast.makeText(activity, "Configura huella, rostro o PIN de pantalla para abrir Administración.", Toast.LENGTH_LONG).show()
                return true
            }
            val intent = keyguard.createConfirmDeviceCredentialIntent("Confirmar Administración Vobix", "Usa la huella, el rostro o el PIN de este teléfono.")
            if (intent == null) {
                Toast.makeText(activity, "Android no pudo abrir la verificación segura.", Toast.LENGTH_LONG).show()
                return true
            }
            // The URL is stored before launch; while it is set, further requests for the admin
            // path are dropped by the pendingUrl check above.
            activity.pendingUrl = url
            activity.deviceCredentialLauncher.launch(intent)
            return true
        }

        // External links open in another app only for user-initiated, well-formed URLs.
        if (request.isForMainFrame && request.hasGesture() && runCatching {
                val uri = URI(url)
                when (uri.scheme?.lowercase(Locale.ROOT)) {
                    "http", "https" -> !uri.host.isNullOrBlank() && uri.userInfo == null
                    "mailto", "tel", "sms", "geo" -> !uri.rawSchemeSpecificPart.isNullOrBlank()
                    else -> false
                }
            }.getOrDefault(false)) {
            try {
                // CATEGORY_BROWSABLE limits handlers to apps that accept browser links; if no app
                // can take the link, only a toast is shown.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (_: Exception) {
                Toast.makeText(activity, "No hay una aplicación disponible para abrir este enlace.", Toast.LENGTH_LONG).show()
            }
        }
        // Non-IxteRen URLs never load inside the WebView.
        return true
    }
}

// evaluateJavascript answers in JSON: only a script returning boolean true gives "true".
private fun String.asJsBoolean(): Boolean = this == "true"
