/*
 * Performs one action on a MainActivity, chosen by an integer code, with text as that action's
 * only argument. The actions show the startup failure panel, push audio-route or token events into
 * the WebView page, start on-device dictation, hide the incoming camera preview, start a contact
 * search, open another screen, request call permissions, stop a tone, update a ringing call, open
 * a settings screen, or share text. Most page-facing branches first check whether the activity is
 * resumed, whether it is in a call, and whether the WebView URL passes UpdateResolver.isAppUrl,
 * and they return silently when a check fails. A null view reference usually ends in Kotlin's
 * uninitialized-property exception rather than a silent skip.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
    /**
     * Selects the branch in run(). Codes 0 to 10 each have their own case, and any other value
     * falls to the text-share branch.
     */
    public final int action;
    public final String text;
    public final MainActivity activity;

    /**
     * Defaults to action 6, which opens a named screen.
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
        WebView webView;
        switch (action) {
            case 0:
                // Marks startup as pending and clears the timed-out flag. Removing the queued
                // startupTimeout callback keeps that timeout from firing over the panel shown
                // here.
                activity.startupPending = true;
                activity.startupTimedOut = false;
                activity.handler.removeCallbacks(activity.startupTimeout);
                // Shows the panel, sets the status text to text, and shows the retry button. Each
                // view must already be assigned, or Kotlin's uninitialized-property exception is
                // thrown.
                View panel = activity.startupPanel;
                if (panel != null) {
                    panel.setVisibility(View.VISIBLE);
                    TextView statusText = activity.startupStatus;
                    if (statusText != null) {
                        statusText.setText(text);
                        View statusView = activity.startupStatus;
                        if (statusView != null) {
                            statusView.setVisibility(View.VISIBLE);
                            View retryButton = activity.startupRetry;
                            if (retryButton != null) {
                                retryButton.setVisibility(View.VISIBLE);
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
                // JSONObject.quote turns text into a double-quoted JS string literal, so quotes or
                // backslashes in it cannot break the script. Pages whose URL fails isAppUrl get no
                // event.
                webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(webView.getUrl())) {
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-audio-route',{detail:{route:" + JSONObject.quote(text) + "}}));", null);
                    return;
                }
                return;
            case 2:
                // A null webView here only skips the event, unlike the throwing branches, and a
                // paused activity skips it too.
                if (activity.resumed && (webView = activity.webView) != null && UpdateResolver.isAppUrl(webView.getUrl())) {
                    // Escape for a single-quoted JavaScript string.
                    String backslashesEscaped = text.replace("\\", "\\\\");
                    // Backslashes are doubled before quotes are escaped, because the reverse order
                    // would also double the backslash added for each quote. For example, a'b
                    // becomes a\'b.
                    String escaped = backslashesEscaped.replace("'", "\\'");
                    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:fcm-token',{detail:{token:'" + escaped + "'}}));", null);
                    return;
                }
                return;
            case 3:
                // The language is cut to 20 characters before it goes into the recognizer intent,
                // so a 25-character value keeps only its first 20.
                int MAX_LANGUAGE_LENGTH = 20;
                String language = text.length() > MAX_LANGUAGE_LENGTH ? text.substring(0, MAX_LANGUAGE_LENGTH) : text;
                activity.getClass();
                // Without the microphone permission, before Android 12 (S), or on devices lacking
                // on-device recognition, an error speech event is sent and dictation never starts.
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    MainActivity.sendSpeechEvent(activity, "error", null, "Activa el permiso del micrófono para dictar", 2);
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
                    MainActivity.sendSpeechEvent(activity, "error", null, "El dictado privado no está disponible en este teléfono", 2);
                    return;
                }
                // Dictating is set to true before the recognizer is created, so a creation failure
                // must set it back to false before reporting the error.
                activity.setDictating(true);
                SpeechRecognizer recognizer;
                try {
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
                } catch (Exception unused) {
                    activity.setDictating(false);
                    MainActivity.sendSpeechEvent(activity, "error", null, "El dictado privado no está disponible ahora", 2);
                    return;
                }
                Intrinsics.checkNotNull(recognizer);
                // The recognizer is stored on the activity and given a SpeechListener before
                // listening starts. The intent asks for free-form recognition in the chosen
                // language, with partial results and at most one result.
                activity.speechRecognizer = recognizer;
                recognizer.setRecognitionListener(new SpeechListener(activity));
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", language);
                intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                recognizer.startListening(intent);
                return;
            case 4:
                // Hides the camera preview container and drops its snapshot image only when the
                // activity is in a call whose call_id extra equals text, is resumed, and shows an
                // app URL. Without a preview, nothing happens.
                if (activity.isInCall() && text.equals(activity.getIntent().getStringExtra("call_id")) && activity.resumed) {
                    webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(webView.getUrl())) {
                        IncomingCameraPreview cameraPreview = activity.cameraPreview;
                        if (cameraPreview != null) {
                            cameraPreview.container.setVisibility(View.GONE);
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
                // Starts a contact search whose request id is text.
                ContactSearch contactSearch = activity.contactSearch;
                contactSearch.getClass();
                // The id must be 1 to 80 letters, digits or hyphens, and no other request may be
                // pending; otherwise the call is ignored.
                Pattern requestIdPattern = Pattern.compile("^[a-zA-Z0-9-]{1,80}$");
                Matcher matcher = requestIdPattern.matcher(text);
                if (!matcher.matches() || contactSearch.pendingRequest != null) {
                    return;
                }
                String pageUrl = (String) contactSearch.pageUrlProvider.invoke();
                // The search needs both the page URL and a token from the providers; without them
                // nothing is stored.
                if (pageUrl != null) {
                    String token = (String) contactSearch.tokenProvider.invoke();
                    if (!kotlin.text.StringsKt.isBlank(token)) {
                        // The request is stored as pending before the permission outcome is known,
                        // so further searches are refused while pendingRequest is set.
                        final ContactSearchRequest request = new ContactSearchRequest(text, pageUrl, token);
                        contactSearch.pendingRequest = request;
                        final MainActivity searchActivity = contactSearch.activity;
                        boolean hasReadContactsPermission = androidx.core.content.ContextCompat.checkSelfPermission(searchActivity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
                        // With READ_CONTACTS already granted, the search runs at once. Otherwise a
                        // dialog explains the contact access: its continue button uses
                        // PermissionClickListener kind 0, and both cancel and dismissal use kind 1
                        // for the same request.
                        if (hasReadContactsPermission) {
                            contactSearch.search(request);
                            return;
                        } else {
                            new AlertDialog.Builder(searchActivity).setTitle("Buscar en tu agenda").setMessage("IxteRen leerá los nombres y números de tu agenda para que puedas buscar. Solo se consultan en el servidor los números de tu búsqueda. Tú eliges a quién guardar; no se envían invitaciones.").setPositiveButton("Continuar", new PermissionClickListener(contactSearch, request, 0)).setNegativeButton("Cancelar", new PermissionClickListener(contactSearch, request, 1)).setOnCancelListener(new PermissionClickListener(contactSearch, request, 1)).show();
                            return;
                        }
                    }
                    return;
                }
                return;
            case 6:
                // text must be one of the six listed screen names. It is passed as the
                // genesis_screen extra to the other package's MainActivity, but only while the
                // activity is resumed on an app URL.
                if (java.util.Arrays.asList(new String[]{"calls", "family", "status", "storage", "attention", "social"}).contains(text)) {
                    if (activity.resumed) {
                        webView = activity.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        if (UpdateResolver.isAppUrl(webView.getUrl())) {
                            activity.startActivity(new Intent(activity, com.jalnobex.app.MainActivity.class).putExtra("genesis_screen", text));
                            return;
                        }
                    }
                    return;
                }
                return;
            case 7:
                // Any text other than exactly video requests audio-call permissions.
                boolean audio = !text.equals("video");
                String callType = audio ? "audio" : "video";
                activity.requestCallPermissions(callType);
                return;
            case 8:
                activity.getTonePlayer().stopForId(text);
                return;
            case 9:
                // Needs an active call, an id of 1 to 80 letters, digits or hyphens, a resumed
                // activity, and an app URL.
                if (activity.isInCall() && Pattern.compile("[a-zA-Z0-9-]{1,80}").matcher(text).matches() && activity.resumed) {
                    webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(webView.getUrl())) {
                        // When a camera preview exists, the RingingUpdater is handed to
                        // runWhenReady; otherwise it runs at once.
                        RingingUpdater ringingUpdater = new RingingUpdater(activity, text);
                        IncomingCameraPreview cameraPreview = activity.cameraPreview;
                        if (cameraPreview != null) {
                            cameraPreview.runWhenReady(ringingUpdater);
                            return;
                        } else {
                            ringingUpdater.invoke();
                            return;
                        }
                    }
                }
                return;
            case 10:
                // Opens the settings screen named by text: app, fullscreen, battery, data,
                // ringtone or sound. Any other text leaves chosenIntent null, and nothing opens.
                if (!activity.isInCall() && activity.resumed && (webView = activity.webView) != null && UpdateResolver.isAppUrl(webView.getUrl())) {
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
                    Intent chosenIntent = null;
                    switch (text) {
                        case "app":
                            chosenIntent = detailsIntent;
                            break;
                        case "fullscreen":
                            // The full-screen intent settings page exists from Android 14
                            // (UPSIDE_DOWN_CAKE) on; earlier releases get the app details page
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                chosenIntent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", packageUri);
                                break;
                            } else {
                                chosenIntent = detailsIntent;
                                break;
                            }
                        case "battery":
                            chosenIntent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                            break;
                        case "data":
                            chosenIntent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", packageUri);
                            break;
                        case "ringtone":
                            // Targets the notification settings of one named channel in this
                            // package.
                            Intent ringtoneIntent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                            ringtoneIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            ringtoneIntent.putExtra("android.provider.extra.CHANNEL_ID", "vobix_calls_chime_v2");
                            chosenIntent = ringtoneIntent;
                            break;
                        case "sound":
                            chosenIntent = new Intent("android.settings.SOUND_SETTINGS");
                            break;
                    }
                    if (chosenIntent != null) {
                        Intent settingsIntent = new Intent("android.settings.SETTINGS");
                        // Candidates are tried in this order: the chosen screen, then app details,
                        // then general settings.
                        Iterator it = java.util.Arrays.asList(new Intent[]{chosenIntent, detailsIntent, settingsIntent}).iterator();
                        HashSet actions = new HashSet();
                        final ArrayList candidates = new ArrayList();
                        // Drop fallbacks that repeat an action already in the list.
                        while (it.hasNext()) {
                            Object next = it.next();
                            // HashSet.add returns false for an action already seen. So for app,
                            // where the chosen and details intents match, only two candidates
                            // remain: details and general settings.
                            if (actions.add(((Intent) next).getAction())) {
                                candidates.add(next);
                            }
                        }
                        // Open the first settings screen that the device can show.
                        Iterator candidateIterator = candidates.iterator();
                        while (true) {
                            if (!candidateIterator.hasNext()) {
                                break;
                            }
                            Object nextCandidate = candidateIterator.next();
                            Intent candidate = (Intent) nextCandidate;
                            // A RuntimeException, such as no activity to handle the intent, moves
                            // on to the next candidate. If every candidate fails, nothing is
                            // shown.
                            try {
                                activity.startActivity(candidate);
                                break;
                            } catch (RuntimeException unused) {
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // Shares text through the system chooser, but only outside calls and while resumed
                // on an app URL.
                if (activity.isInCall() || !activity.resumed) {
                    return;
                }
                webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Text must have 1 to 2000 characters; empty text or text of 2001 or more
                // characters is ignored.
                if (!UpdateResolver.isAppUrl(webView.getUrl()) || 1 > text.length() || text.length() >= 2001) {
                    return;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                activity.startActivity(Intent.createChooser(shareIntent, "Invitar a IxteRen"));
                return;
        }
    }
}
