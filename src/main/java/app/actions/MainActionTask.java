package app.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixteren.mobile.MainActivity;
import contacts.ContactSearch;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Runs one of several activity or web page actions; the action selects which one.
public final class MainActionTask implements Runnable {
    public final int action;
    public final String text;
    public final MainActivity activity;

    /**
     * Without an action this opens a screen by name, the same as action 6.
     */
    public MainActionTask(MainActivity activity, String text) {
        this.action = 6;
        this.text = text;
        this.activity = activity;
    }

    public MainActionTask(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        int i = this.action;
        WebView webView;
        MainActivity activity = this.activity;
        int i2 = 0;
        String str = this.text;
        switch (i) {
            case 0:
                activity.startupPending = true;
                activity.startupTimedOut = false;
                // The pending startup timeout is removed so it does not run after this message is
                // shown.
                activity.handler.removeCallbacks(activity.startupTimeout);
                // The panel, status text and retry button must all be set; any unset one throws.
                View view = activity.startupPanel;
                if (view != null) {
                    view.setVisibility(0);
                    TextView textView = activity.startupStatus;
                    if (textView != null) {
                        textView.setText(str);
                        View view2 = activity.startupStatus;
                        if (view2 != null) {
                            view2.setVisibility(0);
                            View view3 = activity.startupRetry;
                            if (view3 != null) {
                                view3.setVisibility(0);
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("startupRetry");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("startupStatus");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("startupPanel");
                throw null;
            case 1:
                webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(webView.getUrl())) {
                    // The route is JSON-quoted, so any text reaches the page as one string.
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-audio-route',{detail:{route:" + JSONObject.quote(str) + "}}));", null);
                    return;
                }
                return;
            case 2:
                if (activity.resumed && (webView = activity.webView) != null && UpdateResolver.isAppUrl(webView.getUrl())) {
                    // Escape for a single-quoted JavaScript string.
                    String replace = str.replace("\\", "\\\\");
                    // Backslashes are doubled before quotes are escaped; in the other order the
                    // backslash added before each quote would be doubled too. Example: a'b becomes
                    // a\'b.
                    String replace2 = replace.replace("'", "\\'");
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:fcm-token',{detail:{token:'" + replace2 + "'}}));", null);
                    return;
                }
                return;
            case 3:
                int MAX_TEXT_LENGTH = 20;
                String truncate = str.length() > MAX_TEXT_LENGTH ? str.substring(0, MAX_TEXT_LENGTH) : str;
                boolean z = MainActivity.DEBUG;
                activity.getClass();
                // Without microphone permission an error status is posted and no recognizer is
                // created.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                    MainActivity.sendSpeechEvent(activity, "error", null, "Activa el permiso del micrófono para dictar", 2);
                    return;
                }
                // On-device recognition needs API 31 or later and support on the device.
                if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
                    MainActivity.sendSpeechEvent(activity, "error", null, "El dictado privado no está disponible en este teléfono", 2);
                    return;
                }
                activity.setDictating(true);
                SpeechRecognizer createOnDeviceSpeechRecognizer;
                try {
                    createOnDeviceSpeechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                } catch (Exception unused) {
                    activity.setDictating(false);
                    MainActivity.sendSpeechEvent(activity, "error", null, "El dictado privado no está disponible ahora", 2);
                    return;
                }
                Intrinsics.checkNotNull(createOnDeviceSpeechRecognizer);
                activity.speechRecognizer = createOnDeviceSpeechRecognizer;
                createOnDeviceSpeechRecognizer.setRecognitionListener(new SpeechListener(activity));
                // Free-form model with partial results and at most one final result.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", truncate);
                intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                createOnDeviceSpeechRecognizer.startListening(intent);
                return;
            case 4:
                // The preview is hidden only for the call this activity was opened for, and only
                // while resumed on an app URL.
                if (activity.isInCall() && str.equals(activity.getIntent().getStringExtra("call_id")) && activity.resumed) {
                    webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(webView.getUrl())) {
                        IncomingCameraPreview cameraPreview = activity.cameraPreview;
                        if (cameraPreview != null) {
                            cameraPreview.container.setVisibility(8);
                            cameraPreview.snapshotView.setImageDrawable(null);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 5:
                if (activity.isInCall() || !activity.resumed) {
                    return;
                }
                webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (!UpdateResolver.isAppUrl(webView.getUrl())) {
                    return;
                }
                ContactSearch contactSearch = activity.contactSearch;
                contactSearch.getClass();
                // The request id must be 1 to 80 letters, digits or hyphens. Nothing happens while
                // an earlier request is still pending.
                Pattern pattern2 = Pattern.compile("^[a-zA-Z0-9-]{1,80}$");
                Matcher matcher = pattern2.matcher(str);
                if (!matcher.matches() || contactSearch.pendingRequest != null) {
                    return;
                }
                String str2 = (String) contactSearch.pageUrlProvider.invoke();
                // The search needs both an id and a token from the providers; without them nothing
                // is stored.
                if (str2 != null) {
                    String str3 = (String) contactSearch.tokenProvider.invoke();
                    if (!kotlin.text.StringsKt.isBlank(str3)) {
                        final ContactSearchRequest request = new ContactSearchRequest(str, str2, str3);
                        // The request is stored as pending before any dialog opens, so new
                        // requests are ignored while the user decides.
                        contactSearch.pendingRequest = request;
                        final MainActivity activity2 = (MainActivity) contactSearch.activity;
                        // With contacts permission the search runs at once. Otherwise a dialog
                        // asks first; its buttons and its cancel handler all get the same request.
                        boolean hasReadContactsPermission = androidx.core.content.ContextCompat.checkSelfPermission(activity2, "android.permission.READ_CONTACTS") == 0;
                        final ContactSearch contactSearch2 = contactSearch;
                        if (hasReadContactsPermission) {
                            contactSearch2.search(request);
                            return;
                        } else {
                            new AlertDialog.Builder(activity2).setTitle("Buscar en tu agenda").setMessage("IxteRen leerá los nombres y números de tu agenda para que puedas buscar. Solo se consultan en el servidor los números de tu búsqueda. Tú eliges a quién guardar; no se envían invitaciones.").setPositiveButton("Continuar", new PermissionClickListener(contactSearch2, request, i2)).setNegativeButton("Cancelar", new PermissionClickListener(contactSearch2, request, 1)).setOnCancelListener(new PermissionClickListener(contactSearch2, request, 1)).show();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 6:
                // Only these six screen names open anything; other names are ignored.
                if (java.util.Arrays.asList(new String[]{"calls", "family", "status", "storage", "attention", "social"}).contains(str)) {
                    if (activity.resumed) {
                        webView = activity.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        if (UpdateResolver.isAppUrl(webView.getUrl())) {
                            activity.startActivity(new Intent(activity, com.jalnobex.app.MainActivity.class).putExtra("genesis_screen", str));
                            return;
                        }
                    }
                    return;
                }
                return;
            case 7:
                // Only "video" starts a video call; any other text starts an audio call.
                boolean z2 = !str.equals("video");
                String str4 = z2 ? "audio" : "video";
                boolean z3 = MainActivity.DEBUG;
                activity.requestCallPermissions(str4);
                return;
            case 8:
                boolean z4 = MainActivity.DEBUG;
                activity.getTonePlayer().stopForId(str);
                return;
            case 9:
                // The id must be 1 to 80 letters, digits or hyphens, and the activity must be in a
                // call, resumed and on an app URL.
                if (activity.isInCall() && Pattern.compile("[a-zA-Z0-9-]{1,80}").matcher(str).matches() && activity.resumed) {
                    webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(webView.getUrl())) {
                        RingingUpdater ringingUpdater = new RingingUpdater(activity, str);
                        IncomingCameraPreview cameraPreview2 = activity.cameraPreview;
                        if (cameraPreview2 != null) {
                            // With a camera preview the update waits until the preview is ready.
                            // Without one it runs now.
                            cameraPreview2.runWhenReady(ringingUpdater);
                            return;
                        } else {
                            ringingUpdater.invoke();
                            return;
                        }
                    }
                }
                return;
            case 10:
                if (!activity.isInCall() && activity.resumed && (webView = activity.webView) != null && UpdateResolver.isAppUrl(webView.getUrl())) {
                    Uri fromParts = Uri.parse("package:" + activity.getPackageName());
                    Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", fromParts);
                    Intent intent3 = null;
                    // An unknown name leaves no intent, so nothing opens. The full-screen setting
                    // needs API 34; older devices get the app details screen.
                    switch (str) {
                        case "app":
                            intent3 = intent2;
                            break;
                        case "fullscreen":
                            if (Build.VERSION.SDK_INT >= 34) {
                                intent3 = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", fromParts);
                                break;
                            } else {
                                intent3 = intent2;
                                break;
                            }
                        case "battery":
                            intent3 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                            break;
                        case "data":
                            intent3 = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", fromParts);
                            break;
                        case "ringtone":
                            Intent intent4 = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                            intent4.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            intent4.putExtra("android.provider.extra.CHANNEL_ID", "vobix_calls_chime_v2");
                            intent3 = intent4;
                            break;
                        case "sound":
                            intent3 = new Intent("android.settings.SOUND_SETTINGS");
                            break;
                    }
                    if (intent3 != null) {
                        Intent intent5 = new Intent("android.settings.SETTINGS");
                        // Candidates are the chosen screen, then app details, then general
                        // settings. For "app" the first two share an action, so only app details
                        // and general settings remain.
                        Iterator it = java.util.Arrays.asList(new Intent[]{intent3, intent2, intent5}).iterator();
                        HashSet hashSet = new HashSet();
                        final ArrayList arrayList = new ArrayList();
                        // Drop fallbacks that repeat an action already in the list.
                        while (it.hasNext()) {
                            Object next = it.next();
                            if (hashSet.add(((Intent) next).getAction())) {
                                arrayList.add(next);
                            }
                        }
                        // Open the first settings screen that the device can show.
                        Iterator it2 = arrayList.iterator();
                        while (true) {
                            if (!it2.hasNext()) {
                                break;
                            }
                            Object next2 = it2.next();
                            Intent intent6 = (Intent) next2;
                            try {
                                activity.startActivity(intent6);
                                // A screen that fails to open is skipped; if all fail, nothing
                                // opens.
                                break;
                            } catch (RuntimeException unused2) {
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                if (activity.isInCall() || !activity.resumed) {
                    return;
                }
                webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The invite text must be 1 to 2000 characters long; 2001 or more is ignored.
                if (!UpdateResolver.isAppUrl(webView.getUrl()) || 1 > str.length() || str.length() >= 2001) {
                    return;
                }
                Intent intent7 = new Intent("android.intent.action.SEND");
                intent7.setType("text/plain");
                intent7.putExtra("android.intent.extra.TEXT", str);
                activity.startActivity(Intent.createChooser(intent7, "Invitar a IxteRen"));
                return;
        }
    }
}
