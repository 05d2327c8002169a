package com.ixteren.mobile;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import app.actions.ActivityValueProvider;
import app.actions.AudioRouteManager;
import app.actions.BillingManager;
import app.actions.CallNotifier;
import app.actions.CallbackHolder;
import app.actions.ChimeSupplier;
import app.actions.ChromeClient;
import app.actions.ClickHandler;
import app.actions.DownloadStartListener;
import app.actions.ImageSaveTask;
import app.actions.IncomingCameraPreview;
import app.actions.LocationRequestTask;
import app.actions.MainActionTask;
import app.actions.MainActivityCallback;
import app.actions.MainActivityListener;
import app.actions.MainActivityTask;
import app.actions.MainWebViewClient;
import app.actions.PendingFamilyLocation;
import app.actions.SessionStore;
import app.actions.ToneController;
import app.actions.VoicePlaybackManager;
import app.actions.WebAppBridge;
import app.actions.WebViewDispatchTask;
import app.messaging.StateRunnable;
import contacts.ContactSearch;
import family.FamilyTrackingStarter;
import kotlin.Lazy;
import kotlin.LazyKt;
import util.UpdateResolver;

/**
 * IxteRen's start: hosts the web app in a WebView and joins the native jobs to it. The page
 * reaches the app through the JavaScript interface {@link #BRIDGE_NAME}. A call-only window
 * (LockedCallActivity, VoiceCallActivity) hosts only the call page.
 */
public class MainActivity extends ComponentActivity {
    public static final String HOME_URL = "https://nexo.example/";
    // Name under which the page finds WebAppBridge.
    public static final String BRIDGE_NAME = "VobixNative";
    // The app host's cookie that holds the signed-in page's session.
    public static final String SESSION_COOKIE = "session";

    public static boolean DEBUG;
    // True between onResume and onPause of any IxteRen window.
    public static boolean inForeground;
    // Call shown by the window in the foreground, if any.
    public static String currentCallId;
    // The first full page load of the main window has finished.
    public static boolean startupDone;

    public WebView webView;
    public ViewGroup root;
    public FrameLayout overlayView;
    public boolean overlayShown;
    public View startupPanel;
    public TextView startupStatus;
    public View startupRetry;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivityTask startupTimeout = new MainActivityTask(this, 1);
    public final MainActivityTask callTimeout = new MainActivityTask(this, 0);
    public boolean startupPending;
    public boolean startupTimedOut;

    public boolean pageLoaded;
    public boolean pageCommitted;
    public boolean isLoading;
    public boolean navigationPending;
    public boolean hasLoadError;
    public boolean webViewReady;
    public boolean webReady;
    public boolean callReady;
    public boolean trackerActive;
    public boolean trustedContentLoaded;
    public boolean resumed;
    public boolean keepOpen;
    public boolean callServiceRunning;

    public boolean keyboardVisible;
    public int keyboardHeight;
    public int viewportHeight;

    // Admin page waiting for the device credential, and the end of its 5-minute pass.
    public String pendingUrl;
    public long adminUntil;
    public ActivityResultLauncher<Intent> deviceCredentialLauncher;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    public ActivityResultLauncher<Intent> saveImageLauncher;

    public ValueCallback<Uri[]> fileChooserCallback;
    public Uri cameraUri;
    public WebChromeClient.FileChooserParams pendingFileChooserParams;
    public final int permissionRequestCode = 41;
    public final int cameraRequestCode = 42;
    public final int geolocationRequestCode = 43;
    public final int familyLocationRequestCode = 44;
    public final int mediaRequestCode = 45;
    public String geolocationOrigin;
    public GeolocationPermissions.Callback geolocationCallback;
    public PermissionRequest pendingPermissionRequest;
    public PendingFamilyLocation pendingFamilyLocation;
    public byte[] pendingImageBytes;

    public Lazy billingManager;
    public final Lazy audioRoute = LazyKt.lazy(new ActivityValueProvider(this, 0));
    public final Lazy voicePlayback = LazyKt.lazy(new ActivityValueProvider(this, 1));
    public final Lazy tones = LazyKt.lazy(new ChimeSupplier(1));
    public SpeechRecognizer speechRecognizer;
    public boolean dictating;
    public IncomingCameraPreview cameraPreview;
    public ContactSearch contactSearch;

    public boolean speakerOn;
    public boolean backEnabled;
    public CallbackHolder backCallbackHolder;
    public boolean pendingVideo;
    public boolean callActive;
    public boolean videoCall;
    public boolean careSupported;
    public long lastCareFrame;
    public boolean incomingAnswered;
    public boolean callActionConsumed;
    public View incomingControls;

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = getSharedPreferences("vobix", Context.MODE_PRIVATE).getString("fcm_token", "");
            if (token != null && !token.isEmpty()) {
                runOnUiThread(new MainActionTask(MainActivity.this, token, 2));
            }
        }
    };

    // Telecom's actions on a call (a hang-up from a headset, the car or the system) for the page.
    private final BroadcastReceiver callActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callId = intent.getStringExtra("call_id");
            String action = intent.getStringExtra("call_action");
            if (callId != null && action != null && pageLoaded) {
                runOnUiThread(new WebViewDispatchTask(MainActivity.this, callId, action, 1));
            }
        }
    };

    // Subclasses for the locked screen and the voice call screen.
    public boolean isLocked() {
        return false;
    }

    public boolean isCallScreen() {
        return false;
    }

    public boolean isVoiceOnly() {
        return false;
    }

    // The window hosts only a call (/chat.html).
    public boolean isCallOnly() {
        return isLocked() || isCallScreen();
    }

    public boolean isInCall() {
        return callActive;
    }

    public boolean isLaunchedForCall() {
        return isCallOnly() || getIntent().getStringExtra("call_id") != null;
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    public boolean isOffline() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        return manager == null || manager.getActiveNetwork() == null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isCallOnly() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        deviceCredentialLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityListener(this, 0));
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityListener(this, 4));
        saveImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityListener(this, 3));
        billingManager = LazyKt.lazy(new ActivityValueProvider(this, 4));
        contactSearch = new ContactSearch(this, new ActivityValueProvider(this, 2), new ActivityValueProvider(this, 3), new MainActivityCallback(this, 0));
        backCallbackHolder = new CallbackHolder(this);
        getOnBackPressedDispatcher().addCallback(this, backCallbackHolder);

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.WHITE);
        root = frame;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(this);
        title.setText(isCallOnly() ? "Abriendo la llamada…" : "Abriendo IxteRen…");
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        panel.addView(new ProgressBar(this));
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(17);
        status.setPadding(32, 24, 32, 24);
        status.setVisibility(View.GONE);
        panel.addView(status);
        Button retry = new Button(this);
        retry.setText("Reintentar");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(new ClickHandler(1, this));
        panel.addView(retry);
        startupPanel = panel;
        startupStatus = status;
        startupRetry = retry;
        setContentView(frame);
        ViewCompat.setOnApplyWindowInsetsListener(frame, new MainActivityListener(this, 1));
        ContextCompat.registerReceiver(this, tokenReceiver, new IntentFilter("com.ixteren.mobile.FCM_TOKEN_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, callActionReceiver, new IntentFilter("com.exampletalk.mobile.SYSTEM_CALL_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (isCallOnly()) {
            handler.postDelayed(callTimeout, 35000L);
        }
        startApp();
        showIncomingOverlay();
    }

    // An incoming video call gets native answer buttons over the camera preview while the call
    // page starts; the page takes over once it has finished (MainActivityTask 3).
    private void showIncomingOverlay() {
        Intent intent = getIntent();
        if (!isCallOnly() || !intent.getBooleanExtra("video", false) || intent.getStringExtra("call_action") != null
                && !"show".equals(intent.getStringExtra("call_action"))) {
            return;
        }
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.BLACK);
        if (!isVoiceOnly()) {
            cameraPreview = new IncomingCameraPreview(this);
            overlay.addView(cameraPreview.container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout controls = new LinearLayout(this);
        controls.setTag("incomingVideoControls");
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER_HORIZONTAL);
        controls.setPadding(32, 32, 32, 64);
        String caller = intent.getStringExtra("caller");
        TextView title = new TextView(this);
        title.setText("Videollamada de " + (caller == null || caller.isEmpty() ? "Contacto" : caller));
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        controls.addView(title);
        MainActivityCallback answer = new MainActivityCallback(this, 3);
        Button accept = new Button(this);
        accept.setText("Aceptar");
        accept.setOnClickListener(v -> answer.invoke("accept"));
        controls.addView(accept);
        Button reject = new Button(this);
        reject.setText("Rechazar");
        reject.setOnClickListener(v -> answer.invoke("reject"));
        controls.addView(reject);
        overlay.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = overlay;
        overlayShown = true;
        incomingControls = controls;
    }

    // Creates the WebView when there is none, then loads the page this window was opened for.
    public void startApp() {
        if (webView == null || !webViewReady) {
            if (webView != null) {
                root.removeView(webView);
                webView.destroy();
            }
            WebView view = new WebView(this);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowFileAccess(false);
            settings.setGeolocationEnabled(false);
            view.setWebViewClient(new MainWebViewClient(this));
            view.setWebChromeClient(new ChromeClient(this));
            view.setDownloadListener(new DownloadStartListener(this));
            view.addJavascriptInterface(new WebAppBridge(this), BRIDGE_NAME);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                Set<String> origins = new HashSet<>();
                origins.add("https://nexo.example");
                origins.add("https://chat.example");
                WebViewCompat.addWebMessageListener(view, "VobixStore", origins, new MainActivityListener(this, 2));
                WebViewCompat.addWebMessageListener(view, "VobixPrivacy", origins, new MainActivityListener(this, 1));
            }
            view.setAlpha(0f);
            webView = view;
            root.removeView(startupPanel);
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(startupPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webViewReady = true;
        }
        hasLoadError = false;
        new MainActivityTask(this, 2).run();
        webView.loadUrl(startUrl(getIntent()));
    }

    // vobix_url is a path or a full app URL; anything else opens the home page.
    public String startUrl(Intent intent) {
        String target = intent == null ? null : intent.getStringExtra("vobix_url");
        if (target != null && target.startsWith("/")) {
            target = HOME_URL.substring(0, HOME_URL.length() - 1) + target;
        }
        if (target != null && UpdateResolver.isAppUrl(target)) {
            return target;
        }
        return isCallOnly() ? HOME_URL + "chat.html" : HOME_URL;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        incomingAnswered = false;
        callActionConsumed = false;
        String callId = intent.getStringExtra("call_id");
        String action = intent.getStringExtra("call_action");
        if (callId != null && action != null && pageLoaded) {
            handler.post(new WebViewDispatchTask(this, callId, action, 1));
        }
        if (intent.getStringExtra("vobix_url") != null && webView != null) {
            if (pageLoaded) {
                webView.loadUrl(startUrl(intent));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        inForeground = true;
        currentCallId = isCallOnly() ? getIntent().getStringExtra("call_id") : null;
    }

    @Override
    protected void onPause() {
        resumed = false;
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(startupTimeout);
        handler.removeCallbacks(callTimeout);
        try {
            unregisterReceiver(tokenReceiver);
            unregisterReceiver(callActionReceiver);
        } catch (RuntimeException ignored) {
        }
        endDictation(false);
        if (tones.isInitialized()) {
            new MainActivityTask(this, 16).run();
        }
        if (cameraPreview != null) {
            cameraPreview.release();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    // Loads the URL the intent asked for once the first page has finished.
    public static void flushPendingLoad(MainActivity activity) {
        String target = activity.getIntent().getStringExtra("vobix_url");
        if (target == null) {
            return;
        }
        String url = activity.startUrl(activity.getIntent());
        activity.getIntent().removeExtra("vobix_url");
        if (!url.equals(activity.webView.getUrl())) {
            activity.webView.loadUrl(url);
        }
    }

    public static void applyAudioRoute(MainActivity activity) {
        AudioRouteManager router = activity.audioRouteManager();
        router.routeLocked = true;
        router.activate(activity.speakerOn);
    }

    // Keeps the screen on and reports the call to the rest of the app while a call runs.
    public static void refreshCallState(MainActivity activity) {
        if (activity.callActive) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            currentCallId = activity.getIntent().getStringExtra("call_id");
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            currentCallId = null;
        }
    }

    // Sends a dictation event to the page. mask bit 2 drops text, bit 4 drops msg.
    public static void sendSpeechEvent(MainActivity activity, String type, String text, String msg, int mask) {
        if ((mask & 2) != 0) {
            text = null;
        }
        if ((mask & 4) != 0) {
            msg = null;
        }
        if (activity.webView == null) {
            return;
        }
        try {
            JSONObject detail = new JSONObject().put("type", type);
            if (text != null) {
                detail.put("text", text);
            }
            if (msg != null) {
                detail.put("message", msg);
            }
            activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:dictation',{detail:JSON.parse(" + JSONObject.quote(detail.toString()) + ")}));", null);
        } catch (Exception ignored) {
        }
    }

    public void showError(String message) {
        runOnUiThread(new MainActionTask(this, message, 0));
    }

    // A new page starts: nothing of it is trusted until it has finished loading.
    public void recordUrl(String url) {
        pageLoaded = false;
        trustedContentLoaded = false;
    }

    // Called when a page has finished: the page state follows the loaded URL.
    public void updateState() {
        isLoading = false;
        String url = webView == null ? null : webView.getUrl();
        pageLoaded = !hasLoadError;
        trustedContentLoaded = pageLoaded && UpdateResolver.isAppUrl(url);
        webReady = trustedContentLoaded;
        callReady = trustedContentLoaded;
        if (trustedContentLoaded) {
            keepSession(url);
        }
        // An app page is asked first when back is pressed.
        new app.actions.MainStateTask(this, trustedContentLoaded, 4).run();
    }

    // The signed-in page's session is kept for the native jobs; once the page has signed out,
    // the stored one is cleared.
    public void keepSession(String url) {
        String session = "";
        String cookies = CookieManager.getInstance().getCookie(url);
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                session = pair[1];
            }
        }
        SessionStore store = new SessionStore(this);
        try {
            String stored = store.readSession();
            if (!session.isEmpty() && !session.equals(stored)) {
                store.writeSession(session);
            } else if (session.isEmpty() && !stored.isEmpty()) {
                store.clear("");
            }
        } catch (Exception unavailable) {
            // Without the device's key store no session is kept.
        }
    }

    public void fadeInMainWebView() {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript("document.readyState!=='loading'", new app.actions.AlphaResetCallback(webView, this));
    }

    public void scheduleCallModeFailSafe() {
        keepOpen = false;
        new MainActivityTask(this, 13).run();
    }

    public void setFullscreen(boolean fullscreen) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    public boolean hasNotifications() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    // Notifications allowed: channels exist and the push token is refreshed for the page.
    public void setNotificationsEnabled(boolean enabled) {
        if (enabled) {
            CallNotifier.createChannels(this);
            new MainActivityTask(this, 18).run();
        }
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // Answers the page's pending geolocation prompt, if any.
    public void setGeolocationEnabled(boolean enabled) {
        if (webView != null) {
            webView.getSettings().setGeolocationEnabled(enabled);
        }
        GeolocationPermissions.Callback callback = geolocationCallback;
        String origin = geolocationOrigin;
        geolocationCallback = null;
        geolocationOrigin = null;
        if (callback != null && origin != null) {
            callback.invoke(origin, enabled, false);
        }
    }

    // Answers the page's pending family-location request: with location allowed the share starts.
    public void resolveFamilyLocation(boolean granted) {
        PendingFamilyLocation pending = pendingFamilyLocation;
        pendingFamilyLocation = null;
        if (pending == null || webView == null) {
            return;
        }
        boolean started = false;
        if (granted) {
            String token = new SessionStore(this).readSession();
            started = !token.isEmpty() && FamilyTrackingStarter.start(this, pending.shareId, token, pending.expiresAt);
        }
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:family-location',{detail:{requestId:" + JSONObject.quote(pending.requestId) + ",granted:" + granted + ",started:" + started + "}}));", null);
    }

    // Opens the system picker for the page; with capture allowed, the camera is offered too.
    public void launchFileChooser(WebChromeClient.FileChooserParams params) {
        try {
            Intent picker = params.createIntent();
            Intent chooser = Intent.createChooser(picker, "Elegir archivo");
            if (params.isCaptureEnabled() && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                File dir = new File(getCacheDir(), "camera");
                dir.mkdirs();
                cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", new File(dir, "captura-" + System.currentTimeMillis() + ".jpg"));
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            }
            fileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = null;
            cameraUri = null;
        }
    }

    // Tells the page how an image save or copy ended: saved, copied, cancelled or error.
    public void sendImageStatus(String status) {
        if (webView != null) {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:image-status',{detail:{status:" + JSONObject.quote(status) + "}}));", null);
        }
    }

    public void setDictating(boolean active) {
        dictating = active;
        if (active) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!callActive) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Ends dictation and frees the recognizer; stop=true cancels a running recognition.
    public void endDictation(boolean stop) {
        SpeechRecognizer recognizer = speechRecognizer;
        speechRecognizer = null;
        if (recognizer != null) {
            try {
                if (stop) {
                    recognizer.cancel();
                }
                recognizer.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (dictating) {
            setDictating(false);
        }
    }

    // Asks for the permissions a call needs: the microphone, and the camera for video.
    public void requestCallPermissions(String type) {
        String[] permissions = "video".equals(type)
                ? new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}
                : new String[]{"android.permission.RECORD_AUDIO"};
        ActivityCompat.requestPermissions(this, permissions, mediaRequestCode);
    }

    public ToneController getTonePlayer() {
        return (ToneController) tones.getValue();
    }

    public AudioRouteManager audioRouteManager() {
        return (AudioRouteManager) audioRoute.getValue();
    }

    public VoicePlaybackManager voiceNotes() {
        return (VoicePlaybackManager) voicePlayback.getValue();
    }

    public PictureInPictureParams buildPipParams() {
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(videoCall ? 9 : 3, 16)).build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == geolocationRequestCode) {
            setGeolocationEnabled(hasLocationPermission());
        } else if (requestCode == familyLocationRequestCode) {
            resolveFamilyLocation(hasLocationPermission());
        } else if (requestCode == cameraRequestCode) {
            WebChromeClient.FileChooserParams params = pendingFileChooserParams;
            pendingFileChooserParams = null;
            if (params != null) {
                launchFileChooser(params);
            }
        } else if (requestCode == permissionRequestCode) {
            if (granted) {
                handler.post(new MainActivityTask(this, 10));
            }
        } else if (requestCode == mediaRequestCode) {
            PermissionRequest request = pendingPermissionRequest;
            if (request != null) {
                new app.task.DispatchRunnable(this, 16, request).run();
            }
        }
    }

    // Bridge entry points (run on the UI thread).
    public void openLockedCallSettingsInternal(String target) {
        new MainActionTask(this, target, 10).run();
    }

    public void refreshPushTokenInternal() {
        new MainActivityTask(this, 18).run();
    }

    public void requestCallPermissionsInternal(String type) {
        new MainActionTask(this, type, 7).run();
    }

    public void requestNotificationPermissionInternal() {
        new MainActivityTask(this, 11).run();
    }

    public void requestMediaPermissionsInternal() {
        new MainActivityTask(this, 17).run();
    }

    public void resetCallAudioInternal() {
        AudioRouteManager router = audioRouteManager();
        router.deactivate();
        if (callActive) {
            router.activate(videoCall);
        }
    }

    public void startSeniorDictationInternal(String language) {
        if (speechRecognizer != null) {
            endDictation(true);
        }
        new MainActionTask(this, language, 3).run();
    }

    public void stopSeniorDictationInternal() {
        SpeechRecognizer recognizer = speechRecognizer;
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    public void setCareFramingEnabledInternal(boolean enabled) {
        careSupported = enabled;
    }

    public void openCallNotificationSettingsInternal() {
        new MainActivityTask(this, 6).run();
    }

    public void openMessageNotificationSettingsInternal() {
        new MainActivityTask(this, 12).run();
    }

    // The page's camera needs the device camera, so the native preview lets it go.
    public void setCameraActiveInternal(boolean active) {
        if (active && cameraPreview != null) {
            cameraPreview.release();
        }
    }

    public void incomingCameraFrameReadyInternal(String callId) {
        new MainActionTask(this, callId, 4).run();
    }

    public void releaseIncomingCameraInternal(String requestId) {
        new MainActionTask(this, requestId, 9).run();
    }

    public void setCallActiveInternal(boolean active, String type) {
        new StateRunnable(this, active, type, 1).run();
    }

    public void shareAppInvitationInternal(String text) {
        new MainActionTask(this, text, 11).run();
    }

    public void saveGeneratedImageInternal(String encoded, String mime, boolean copy) {
        new ImageSaveTask(this, encoded, mime, copy).run();
    }

    public void readDeviceContactsInternal(String requestId) {
        new MainActionTask(this, requestId, 5).run();
    }

    public void openAppUpdatesInternal() {
        new MainActivityTask(this, 8).run();
    }

    public void openAppPermissionSettingsInternal() {
        new MainActivityTask(this, 9).run();
    }

    public void openTrackerSettingsInternal() {
        new MainActivityTask(this, 5).run();
    }

    public void startFamilyTrackingRequestInternal(String shareId, long durationMs, String requestId) {
        new LocationRequestTask(this, requestId, shareId, durationMs).run();
    }

    public void answerIncomingCallInternal() {
        keepOpen = true;
        handler.removeCallbacks(callTimeout);
    }

    public void callScreenReadyInternal() {
        new MainActivityTask(this, 19).run();
    }

    public void finishCallScreenInternal() {
        new MainActivityTask(this, 14).run();
    }

    public void openStorageToolsInternal() {
        new MainActivityTask(this, 15).run();
    }

    public void openGenesisToolsInternal(String screen) {
        new MainActionTask(this, screen).run();
    }

    public void openTrackerControlInternal(String requestId, String control) {
        new WebViewDispatchTask(this, requestId, control, 2).run();
    }

    public void startOutgoingCallToneInternal(String callId, String type) {
        new WebViewDispatchTask(this, type, callId, 3).run();
    }

    public void stopOutgoingCallToneInternal(String callId) {
        new MainActionTask(this, callId, 8).run();
    }

    public void enterCallMiniWindowInternal() {
        if (callActive && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            try {
                enterPictureInPictureMode(buildPipParams());
            } catch (RuntimeException ignored) {
            }
        }
    }
}
