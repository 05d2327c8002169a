package loaders;

import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.ixteren.mobile.AbrazoRecognitionService;

import core.LanguageOption;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.SpeechService;

/**
 * Kind 1: opens the model, recogniser and microphone for one request of the system recogniser,
 * off the main thread, and hands them to the service if that request (generation) is still the
 * current one. A language whose model is not on the phone ends in ERROR_CLIENT.
 */
public final class RecognizerLoader implements Runnable {
    public final AbrazoRecognitionService service;
    public final LanguageOption language;
    public final int generation;
    public final RecognitionService.Callback listener;
    public final int kind;

    public RecognizerLoader(AbrazoRecognitionService service, LanguageOption language, int generation,
                            RecognitionService.Callback listener, int kind) {
        this.service = service;
        this.language = language;
        this.generation = generation;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Model model = null;
        Recognizer recognizer = null;
        SpeechService speech = null;
        try {
            if (!language.isDownloaded(service)) throw new IOException("Model not downloaded: " + language.code);
            model = new Model(language.modelDir(service).getPath());
            recognizer = new Recognizer(model, 16000f);
            speech = new SpeechService(recognizer, 16000f);
        } catch (Throwable failed) {
            if (recognizer != null) recognizer.close();
            if (model != null) model.close();
            service.mainHandler.post(() -> {
                if (service.sessionId == generation) service.finishWithError(SpeechRecognizer.ERROR_CLIENT);
            });
            return;
        }
        final Model openedModel = model;
        final Recognizer openedRecognizer = recognizer;
        final SpeechService openedSpeech = speech;
        service.mainHandler.post(() -> {
            // Cancelled or replaced while loading: the resources are not needed any more.
            if (service.sessionId != generation) {
                openedSpeech.shutdown();
                openedRecognizer.close();
                openedModel.close();
                return;
            }
            service.model = openedModel;
            service.recognizer = openedRecognizer;
            service.speechService = openedSpeech;
            if (!openedSpeech.startListening(service)) {
                service.finishWithError(SpeechRecognizer.ERROR_AUDIO);
                return;
            }
            try {
                listener.readyForSpeech(new Bundle());
            } catch (RemoteException callerGone) {
                service.releaseResources();
            }
        });
    }
}
