package app.actions;

import android.os.Bundle;
import android.speech.RecognitionListener;

import com.ixteren.mobile.MainActivity;

import java.util.ArrayList;

/**
 * Every callback that ends a recognition session (a result or an error) also calls endDictation,
 * so the activity never waits on a recognizer that has already stopped.
 */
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
        // Codes 6 and 7 are SpeechRecognizer's speech-timeout and no-match errors; both mean
        // nothing usable was heard, so the user is invited to retry.
        if (error == 6 || error == 7) {
            message = "No se detectó voz. Puedes intentarlo otra vez";
        } else if (error == 9) {
            message = "Activa el permiso del micrófono para dictar";
        } else {
            message = "No se pudo completar el dictado";
        }
        MainActivity activity = this.activity;
        // The error event is sent before endDictation, so the message is delivered before
        // teardown.
        MainActivity.sendSpeechEvent(activity, "error", (String) null, message, 2);
        activity.endDictation(true);
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        ArrayList<String> list;
        String str=null;
        if (partialResults != null && (list = partialResults.getStringArrayList("results_recognition")) != null) {
            str = list.isEmpty() ? null : list.get(0);
        }
        // A missing bundle or result list is treated as an empty string.
        if (str ==null) {
            str = "";
        }
        // Partial events are sent only when the text passes this check; nothing is sent for them
        // otherwise.
        if (!kotlin.text.StringsKt.isBlank(str)) {
            MainActivity.sendSpeechEvent(this.activity, "partial", str, (String) null, 4);
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        MainActivity.sendSpeechEvent(this.activity, "start", (String) null, (String) null, 6);
    }

    @Override
    public final void onResults(Bundle results) {
        ArrayList<String> list;
        String str=null;
        if (results != null && (list = results.getStringArrayList("results_recognition")) != null) {
            str = list.isEmpty() ? null : list.get(0);
        }
        if (str ==null) {
            str = "";
        }
        MainActivity activity = this.activity;
        // Unlike partial events, a final result is always sent, even when it is empty, because
        // dictation ends right after.
        MainActivity.sendSpeechEvent(activity, "result", str, (String) null, 4);
        activity.endDictation(true);
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }
}
