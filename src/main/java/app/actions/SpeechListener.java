/*
 * Relays speech-recognizer callbacks to MainActivity. Readiness sends a start event, non-blank
 * partial hypotheses send partial events, and the final hypothesis sends a result event. Errors
 * send an error event with a user message. Only the first hypothesis of each bundle is used, and a
 * final result or any error ends dictation through endDictation(true). The other callbacks do
 * nothing.
 */
package app.actions;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.ixteren.mobile.MainActivity;

import java.util.ArrayList;

public final class SpeechListener implements RecognitionListener {
    public final MainActivity activity;

    public SpeechListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onError(int error) {
        String message;
        // A speech timeout and no match both mean nothing usable was heard, so the user is
        // invited to retry.
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH) {
            message = "No se detectó voz. Puedes intentarlo otra vez";
        } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            message = "Activa el permiso del micrófono para dictar";
        } else {
            message = "No se pudo completar el dictado";
        }
        MainActivity.sendSpeechEvent(activity, "error", null, message, 2);
        // Dictation is also ended after every error, not only after results.
        activity.endDictation(true);
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        ArrayList<String> list;
        String text=null;
        // A null bundle, a missing list or an empty list all fall through to empty text.
        if (partialResults != null && (list = partialResults.getStringArrayList("results_recognition")) != null) {
            text = list.isEmpty() ? null : list.get(0);
        }
        if (text ==null) {
            text = "";
        }
        // Blank partials are dropped, while onResults forwards even empty text.
        if (!kotlin.text.StringsKt.isBlank(text)) {
            MainActivity.sendSpeechEvent(this.activity, "partial", text, null, 4);
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        MainActivity.sendSpeechEvent(this.activity, "start", null, null, 6);
    }

    @Override
    public final void onResults(Bundle results) {
        ArrayList<String> list;
        String text=null;
        if (results != null && (list = results.getStringArrayList("results_recognition")) != null) {
            text = list.isEmpty() ? null : list.get(0);
        }
        if (text ==null) {
            text = "";
        }
        MainActivity.sendSpeechEvent(activity, "result", text, null, 4);
        // The result event is sent before dictation is ended.
        activity.endDictation(true);
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }
}
