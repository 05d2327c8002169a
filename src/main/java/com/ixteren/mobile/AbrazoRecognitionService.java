/*
 * Acts as the platform speech recognizer using a Vosk model. onStartListening checks the request:
 * only one session at a time, a known language, a downloaded model except for "es", and microphone
 * and notification permissions. It then claims the session and hands model loading to a single
 * background executor, tagged with a new sessionId. Vosk listener callbacks end in deliverResult
 * or finishWithError, and both go through releaseResources. That method advances sessionId, clears
 * the pending callback, closes the speech service, recognizer and model, and lowers the wake
 * service's forced-listening flag.
 */
package com.ixteren.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import core.LanguageOption;
import core.ServiceTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lang.Languages;

import loaders.RecognizerLoader;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

import settings.VoiceWakeSettings;

public final class AbrazoRecognitionService extends RecognitionService implements RecognitionListener {
    /**
     * One worker thread, so loads queue one after another and never run on the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Sesión de reconocimiento activa en el micrófono del dispositivo. */
    public Model model;
    public Recognizer recognizer;
    public SpeechService speechService;
    /**
     * Non-null exactly while a session is open. It is the busy flag checked on start, and the
     * identity that onCancel and onStopListening compare against.
     */
    public Callback pendingCallback;

    /**
     * Generación del intento actual. Cada cancelación, error, resultado o
     * destrucción avanza la generación y libera por completo el reconocedor y
     * el micrófono.
     */
    public int sessionId = 0;

    @Override
    public final void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            // A second start while a session is open is refused, and the first session is left
            // untouched.
            if (pendingCallback != null) {
                listener.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
                return;
            }
            String requested = recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
            String code;
            if (requested != null) {
                // Solo el código de idioma: "es-ES" o "es_ES" quedan en "es".
                code = requested;
                // The dash is cut first and the underscore second, so "pt_BR" becomes "pt" and
                // "en-US" becomes "en".
                int cut = code.indexOf('-');
                if (cut >= 0) code = code.substring(0, cut);
                cut = code.indexOf('_');
                if (cut >= 0) code = code.substring(0, cut);
            } else {
                // With no explicit language, the saved preference is used, defaulting to "es".
                code = getSharedPreferences("abrazo-voice-v1", MODE_PRIVATE)
                        .getString("language", "es");
                if (code == null) code = "es";
            }
            LanguageOption language = Languages.forCode(code);
            // "es" skips the download check. Any other language must be installed on the device,
            // and an unknown code is also reported as ERROR_CLIENT.
            if (language == null || (!code.equals("es") && !language.isDownloaded(this))) {
                listener.error(SpeechRecognizer.ERROR_CLIENT);
                return;
            }
            // Android 13 and later also need the notification permission; on every version,
            // notifications must not be disabled for the app.
            boolean permitted =
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            || ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.POST_NOTIFICATIONS)
                                    == PackageManager.PERMISSION_GRANTED)
                    && getSystemService(NotificationManager.class).areNotificationsEnabled();
            if (!permitted) {
                listener.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
                return;
            }
            NotificationManager notifications = getSystemService(NotificationManager.class);
            NotificationChannel channel = notifications.getNotificationChannel("abrazo-voice");
            // && binds tighter than ||, so VoiceWakeSettings.blocked refuses on its own. A missing
            // channel does not block.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                    || VoiceWakeSettings.blocked) {
                listener.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
                return;
            }
            // The session is claimed before any asynchronous work, so a concurrent start already
            // sees it as busy.
            pendingCallback = listener;
            int id = ++sessionId;

            // Marca la escucha forzada y avisa al servicio de activación por voz.
            AbrazoWakeService.forceListen = true;
            AbrazoWakeService wake = AbrazoWakeService.instance;
            if (wake != null) {
                // The wake service is notified on its own handler, not from this call.
                wake.mainHandler.post(new ServiceTask(wake, 1));
            }
            // The loader receives this session's id, and any later release advances sessionId past
            // it.
            executor.execute(new RecognizerLoader(this, language, id, listener, 1));
        } catch (RemoteException e) {
            // A RemoteException thrown while reporting an error to the client is rethrown
            // unchecked.
            throw e.rethrowAsRuntimeException();
        }
    }

    @Override
    public final void onCancel(Callback listener) {
        // Only the current caller can cancel; a stale or different callback is ignored.
        if (pendingCallback == listener) {
            releaseResources();
        }
    }

    @Override
    public final void onStopListening(Callback listener) {
        // Unlike onCancel, this leaves the callback pending, so the session still ends through a
        // later listener callback or a cancel.
        if (pendingCallback == listener && speechService != null) {
            speechService.stop();
        }
    }

    /**
     * Partial hypotheses are dropped; the client receives only one final result.
     */
    @Override public final void onPartialResult(String hypothesis) {}

    @Override
    public final void onResult(String hypothesis) {
        // onResult and onFinalResult share delivery. The first one clears pendingCallback, so the
        // second returns early.
        deliverResult(hypothesis);
    }

    @Override
    public final void onFinalResult(String hypothesis) {
        deliverResult(hypothesis);
    }

    @Override
    public final void onError(Exception e) {
        // The exception's details are discarded and the failure is reported as ERROR_AUDIO.
        finishWithError(SpeechRecognizer.ERROR_AUDIO);
    }

    @Override
    public final void onTimeout() {
        finishWithError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    }

    /**
     * The hypothesis is Vosk JSON such as {"text":"hola"}, from which only the "text" field is
     * sent on.
     */
    public final void deliverResult(String hypothesis) {
        Callback listener = pendingCallback;
        if (listener == null) return;
        String text = null;
        try {
            // A null or unparsable hypothesis leaves text null, and the parse exception is
            // swallowed.
            text = new JSONObject(hypothesis != null ? hypothesis : "").optString("text");
        } catch (Throwable ignored) {}
        // {"text":"  "} is blank, so it becomes ERROR_NO_MATCH, which also releases the session.
        if (text == null || text.isBlank()) {
            finishWithError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        // Resources are released before delivery, so a client that starts again from inside
        // results() does not get ERROR_RECOGNIZER_BUSY.
        releaseResources();
        try {
            Bundle results = new Bundle();
            results.putStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION,
                    new ArrayList<>(Collections.singletonList(text)));
            listener.results(results);
        } catch (Throwable ignored) {}
    }

    public final void finishWithError(int error) {
        // The callback is captured first because releaseResources sets the field to null.
        Callback listener = pendingCallback;
        releaseResources();
        if (listener != null) {
            try { listener.error(error); } catch (Throwable ignored) {}
        }
    }

    public final void releaseResources() {
        // Avanza la generación y libera el micrófono, el reconocedor y el modelo.
        sessionId++;
        pendingCallback = null;
        // stop and then shutdown are applied to the same instance before the field is cleared.
        if (speechService != null) speechService.stop();
        if (speechService != null) speechService.shutdown();
        speechService = null;
        if (recognizer != null) recognizer.close();
        recognizer = null;
        if (model != null) model.close();
        model = null;
        AbrazoWakeService.forceListen = false;
    }

    @Override
    public final void onDestroy() {
        // After release, the executor accepts no new loads; a load already submitted still runs.
        releaseResources();
        executor.shutdown();
        super.onDestroy();
    }
}
