/*
 * Robolectric tests of MainActivity's WebView host. The tests call the WebViewClient and
 * WebChromeClient callbacks by hand through shadows. They cover the startup timeout and retry
 * panel, replacing a WebView whose renderer died, which URLs stay inside the app, back handling
 * decided by the page, file-chooser results, a credential check before the admin page, and a
 * bridge call that opens the other app. The shared helpers start the activity, play a page load
 * and build a tapped main-frame request.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.actions.WebAppBridge;

/** Start and web host of IxteRen, the page played through the WebView callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {

    static MainActivity start() {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // What the WebView does for a page: load, start, commit, finish, and the page's own answer.
    static void playPage(MainActivity activity, String url) {
        // The callbacks are called in the order a real load delivers them. Any pending
        // evaluateJavascript is answered "true", and idling then runs any work posted in response.
        activity.webView.loadUrl(url);
        ShadowWebView web = shadowOf(activity.webView);
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(activity.webView, url, null);
        client.onPageCommitVisible(activity.webView, url);
        client.onPageFinished(activity.webView, url);
        if (web.getLastEvaluatedJavascriptCallback() != null) {
            web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest tap(String url) {
        // The request is a main-frame GET from a user gesture, with no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsHomeAndRetriesAfterTheStartupTimeout() {
        MainActivity activity = start();
        // On start the home page is loaded and the retry button is hidden.
        assertEquals("https://nexo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.startupRetry.getVisibility());

        activity.webView.loadUrl("https://nexo.example/inbox.html");
        // A load that never finishes, with 15 s passing, brings up the panel with the timeout
        // message.
        ShadowLooper.idleMainLooper(15, SECONDS);
        assertEquals(View.VISIBLE, activity.startupPanel.getVisibility());
        assertEquals("IxteRen está tardando demasiado en abrir. Pulsa Reintentar.", activity.startupStatus.getText().toString());

        // Retry reloads the home page and hides the button again.
        activity.startupRetry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://nexo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.startupRetry.getVisibility());

        // The page finishes before the next timeout: panel hidden, view shown, no message later.
        ShadowLooper.idleMainLooper(14, SECONDS);
        playPage(activity, "https://nexo.example/");
        assertEquals(View.GONE, activity.startupPanel.getVisibility());
        // A finished page is fully opaque.
        assertEquals(1f, activity.webView.getAlpha(), 0f);
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(View.GONE, activity.startupPanel.getVisibility());
    }

    @Test
    public void reintentarAfterTheRendererDiedPutsANewWebView() {
        MainActivity activity = start();
        WebView dead = activity.webView;
        // Returning true marks the renderer crash as handled, and the retry button appears.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
        assertEquals(View.VISIBLE, activity.startupRetry.getVisibility());

        activity.startupRetry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry swaps in a new WebView, attaches it under root and loads the home page.
        assertNotSame(dead, activity.webView);
        assertSame(activity.root, activity.webView.getParent());
        assertEquals("https://nexo.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void appPagesStayInsideAndOtherHostsOpenOutside() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A return of false means the URL loads inside the app.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, tap("https://chat.example/chat.html?c=1")));

        // Any other host is handed off as an ACTION_VIEW intent with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tap("https://otro.example/noticia")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://otro.example/noticia", outside.getDataString());

        // Look-alike hosts and plain http are not app pages.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tap("https://nexo.example.evil.test/")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tap("http://nexo.example/")));
        activity.webView.loadUrl("https://nexo.example/");
        // A page starting on an outside URL shows the open-outside message on the startup panel.
        client.onPageStarted(activity.webView, "https://nexo.example.evil.test/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Este enlace se abre fuera de IxteRen. Pulsa Reintentar para volver.", activity.startupStatus.getText().toString());
    }

    @Test
    public void backGoesBackInThePageThenMovesTheTaskBack() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        playPage(activity, "https://nexo.example/chat.html?conversationId=7");
        // Setting canGoBack means a back press can reach the WebView's own history.
        web.setCanGoBack(true);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A back press first asks the page through JavaScript. An answer of "true" means the page
        // handled it, so goBack is not called.
        assertTrue(web.getLastEvaluatedJavascript().contains("vobix:native-back"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // An answer of "false" while history exists calls goBack once and keeps the task in front.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        playPage(activity, "https://nexo.example/inbox.html");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // On the inbox page the same "false" answer moves the task back instead, and goBack stays
        // at 1 even though canGoBack is still true.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        MainActivity activity = start();
        // A one-element array lets the lambda store the value it receives.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the host takes on answering the callback.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        // An OK result with a data URI is passed to the page as a one-element array, and the
        // stored callback is cleared afterwards.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answer[0].length);
        assertEquals(picked, answer[0][0]);
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void adminPageOpensOnlyAfterTheDeviceCredential() {
        MainActivity activity = start();
        // A secure device is needed for the credential prompt to be shown.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        playPage(activity, "https://nexo.example/");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String admin = "https://nexo.example/propietario-vobix";

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tap(admin)));
        ShadowActivity.IntentForResult ask = shadowOf(activity).peekNextStartedActivityForResult();
        assertTrue(ask.intent.getAction().contains("CONFIRM_DEVICE_CREDENTIAL"));
        // Cancelling shows a toast and leaves the current page in place.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Acceso administrativo cancelado.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://nexo.example/", shadowOf(activity.webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tap(admin)));
        ask = shadowOf(activity).peekNextStartedActivityForResult();
        // An OK result loads the admin URL.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(admin, shadowOf(activity.webView).getLastLoadedUrl());
        // Within the 5-minute pass the page loads without a new prompt.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, tap(admin)));
    }

    @Test
    public void openGenesisToolsOpensGenesisOnItsCallsScreen() {
        MainActivity activity = start();
        playPage(activity, "https://nexo.example/");
        // The bridge is registered under BRIDGE_NAME once a page has been played.
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        assertNotNull(bridge);
        // "calls" starts the other app's MainActivity with genesis_screen set to "calls".
        bridge.openGenesisTools("calls");
        Intent genesis = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.jalnobex.app.MainActivity.class.getName(), genesis.getComponent().getClassName());
        assertEquals("calls", genesis.getStringExtra("genesis_screen"));

        // "ajustes" starts nothing.
        bridge.openGenesisTools("ajustes");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
