/*
 * Injects native events into the MainActivity's WebView page as window CustomEvents, chosen by an
 * integer action with id and detail as arguments. The events are a message notice, a call action,
 * a tracker-control reply, or, by default, the start of an outgoing ring tone. Values are embedded
 * through jsValue or JSONObject.quote, so they enter the script as JavaScript literals. The ring
 * branch works on the activity's ToneController: it stops any current tone, plays a new looping
 * track marked by activeId, and schedules a stop after 45 seconds.
 */
package app.actions;

import android.net.Uri;
import android.webkit.WebView;

import app.task.DispatchRunnable;
import com.ixteren.mobile.MainActivity;
import crypto.Encryptor;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Dispatches a native event into the web page; the action selects which one.
public final class WebViewDispatchTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * id and detail are the two event arguments; their meaning depends on action.
     */
    public final String id;
    public final String detail;

    public WebViewDispatchTask(MainActivity activity, String id, String detail, int action) {
        this.action = action;
        this.activity = activity;
        this.id = id;
        this.detail = detail;
    }

    // Renders a value as a JavaScript literal: JSON values keep their type, anything else becomes a string.
    private static String jsValue(String value) {
        // A Java null becomes the JS literal null.
        if (value == null) {
            return "null";
        }
        try {
            // The value counts as JSON only if the tokener has no input left after one value. For
            // example, 42 stays the number 42 and {"a":1} stays an object, while a quoted JSON
            // string is unwrapped and quoted again.
            JSONTokener tokener = new JSONTokener(value);
            Object parsed = tokener.nextValue();
            if (!tokener.more()) {
                if (parsed instanceof Number || parsed instanceof Boolean) {
                    return parsed.toString();
                }
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    return parsed.toString();
                }
                if (parsed instanceof String) {
                    return JSONObject.quote((String) parsed);
                }
            }
        } catch (JSONException ignored) {
        }
        // Any parse error, leftover input or other value type, such as JSON null, ends here as a
        // quoted string. So the text null becomes the string "null", not the JS null.
        return JSONObject.quote(value);
    }

    @Override
    public final void run() {
        switch (action) {
            // Sends a message event with id as conversationId and detail as fromUserId. This
            // branch checks neither resumed state nor the page URL.
            case 0:
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-message',{detail:{conversationId:" + jsValue(id) + ",fromUserId:" + jsValue(detail) + "}}));", null);
                return;
            // Sends a call-action event with id as callId and detail as the action, also without
            // state or URL checks.
            case 1:
                WebView callActionView = activity.webView;
                if (callActionView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                callActionView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:native-call-action',{detail:{callId:" + jsValue(id) + ",action:" + jsValue(detail) + "}}));", null);
                return;
            case 2:
                // A tracker-control reply requires the activity to be out of a call and resumed,
                // on an app URL whose path equals the one compared below, with an id of 1 to 80
                // letters, digits, underscores or hyphens.
                if (activity.isInCall() || !activity.resumed) {
                    return;
                }
                WebView pageView = activity.webView;
                if (pageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (UpdateResolver.isAppUrl(pageView.getUrl())) {
                    WebView pathView = activity.webView;
                    if (pathView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (Intrinsics.areEqual(Uri.parse(pathView.getUrl()).getPath(), "/rastreadores.html")) {
                        Pattern requestIdPattern = Pattern.compile("[a-zA-Z0-9_-]{1,80}");
                        Matcher matcher = requestIdPattern.matcher(id);
                        if (matcher.matches()) {
                            WebView urlView = activity.webView;
                            if (urlView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                            // The URL is captured before the lookup, so the reply is dropped if
                            // the activity paused or the page changed by the time Encryptor.lookup
                            // returns.
                            final String url = urlView.getUrl();
                            String lookup = Encryptor.lookup(detail, new MainActivityCallback(activity, 4));
                            // Only answer if the page is still the one that asked.
                            if (activity.resumed) {
                                WebView currentView = activity.webView;
                                if (currentView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                                    throw null;
                                }
                                if (Intrinsics.areEqual(currentView.getUrl(), url)) {
                                    String payload;
                                    try {
                                        // A null lookup is reported as opened false with target
                                        // unavailable; otherwise opened is true and target holds
                                        // the lookup. The JSON payload is quoted as a string
                                        // literal that the page turns back into an object with
                                        // JSON.parse.
                                        payload = new JSONObject().put("requestId", id).put("control", detail).put("opened", lookup != null).put("target", lookup == null ? "unavailable" : lookup).toString();
                                    } catch (JSONException e) {
                                        return;
                                    }
                                    WebView eventView = activity.webView;
                                    if (eventView == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                                        throw null;
                                    }
                                    eventView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:tracker-control',{detail:JSON.parse(" + JSONObject.quote(payload) + ")}));", null);
                                }
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // Outgoing ring: activates the audio route, with video when id is exactly video,
                // and starts the tone identified by detail.
                if (activity.resumed) {
                    WebView ringView = activity.webView;
                    if (ringView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    if (UpdateResolver.isAppUrl(ringView.getUrl())) {
                        activity.audioRouteManager().activate(id.equals("video"));
                        ToneController controller = activity.getTonePlayer();
                        controller.getClass();
                        if (!kotlin.text.StringsKt.isBlank(detail)) {
                            // A repeat request for the tone already active, with a live track,
                            // does nothing.
                            if (detail.equals(controller.activeId) && controller.track != null) {
                                return;
                            }
                            // Any current tone is stopped first. Then a fresh track from
                            // bufferSupplier becomes the active one, with detail as activeId, and
                            // plays.
                            controller.stopForId("");
                            try {
                                Object supplied = controller.bufferSupplier.invoke();
                                LoopingAudioTrack track = (LoopingAudioTrack) supplied;
                                controller.track = track;
                                controller.activeId = detail;
                                track.track.play();
                                // A DispatchRunnable of kind 17 for this id is stored and posted
                                // to run after 45000 ms, which is 45 seconds.
                                DispatchRunnable stopTask = new DispatchRunnable(controller, 17, detail);
                                controller.stopTask = stopTask;
                                controller.handler.postDelayed(stopTask, 45000L);
                                return;
                            } catch (RuntimeException unused) {
                                // If getting or playing the track throws, the tone is stopped
                                // again and execution falls through to the failure event.
                                controller.stopForId("");
                            }
                        }
                        // Reached for a blank detail or a failed start. The page gets an
                        // outgoing-ring-failed event with detail as callId.
                        WebView failureView = activity.webView;
                        if (failureView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        failureView.evaluateJavascript("window.dispatchEvent(new CustomEvent('vobix:outgoing-ring-failed',{detail:{callId:" + JSONObject.quote(detail) + "}}));", null);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
