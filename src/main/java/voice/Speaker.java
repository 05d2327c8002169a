package voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Speaks the assistant's short answers with the phone's TextToSpeech. A request made before the
 * engine is ready waits for it; the callback hears once whether the text was spoken.
 */
public final class Speaker {
    public TextToSpeech tts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Boolean ready;
    private JSONObject pending;
    private SpeakCallback pendingCallback;
    private SpeakCallback speaking;
    private int utterance;

    public Speaker(Context context, ReadyCallback onReady) {
        this.tts = new TextToSpeech(context, onReady);
        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(String id) {
                finish(id, true);
            }

            @Override
            public void onError(String id) {
                finish(id, false);
            }
        });
    }

    /** Called by the ReadyCallback once the engine has started (or failed to). */
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        JSONObject request = pending;
        SpeakCallback callback = pendingCallback;
        pending = null;
        pendingCallback = null;
        if (request != null) speak(request, callback);
    }

    /** request: {"action": "speak", "text": …, "language": …}. */
    public void speak(JSONObject request, SpeakCallback callback) {
        if (ready == null) {
            pending = request;
            pendingCallback = callback;
            return;
        }
        String text = request.optString("text");
        if (!ready || tts == null || text.isEmpty()) {
            if (callback != null) mainHandler.post(() -> callback.done(false));
            return;
        }
        tts.setLanguage(Locale.forLanguageTag(request.optString("language", "es")));
        speaking = callback;
        String id = "abrazo-" + (++utterance);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            finish(id, false);
        }
    }

    private void finish(String id, boolean spoken) {
        mainHandler.post(() -> {
            // Only the latest utterance reports back; a stopped one does not.
            if (!("abrazo-" + utterance).equals(id) || speaking == null) return;
            SpeakCallback callback = speaking;
            speaking = null;
            callback.done(spoken);
        });
    }

    /** Stops speaking and forgets what was waiting; no callback runs for it. */
    public void stop() {
        pending = null;
        pendingCallback = null;
        speaking = null;
        if (tts != null) tts.stop();
    }
}
