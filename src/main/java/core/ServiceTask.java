package core;

import com.ixteren.mobile.AbrazoWakeService;

import lang.Languages;

import org.vosk.Model;

/**
 * Work on the wake service. Kind 0 (on its executor) loads the model of the chosen language and
 * then starts listening, or reports that the language is not on the phone. Kinds 1 (the system
 * recogniser takes the microphone) and 2 (an app screen came to the front) pause listening while
 * the phone is busy; it resumes by itself afterwards.
 */
public final class ServiceTask implements Runnable {
    public final AbrazoWakeService service;
    public final int kind;

    public ServiceTask(AbrazoWakeService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LanguageOption option = Languages.forCode(service.getLanguage());
                Model model = null;
                // Only an unpacked model is opened, so nothing native loads without one.
                if (option != null && option.isDownloaded(service)) {
                    try {
                        model = new Model(option.modelDir(service).getPath());
                    } catch (Throwable unusable) {
                        // A model that can't be loaded is removed, so that «Preparar idioma»
                        // downloads it again.
                        kotlin.io.FilesKt.deleteRecursively(option.modelDir(service));
                        model = null;
                    }
                }
                final Model loaded = model;
                service.mainHandler.post(() -> {
                    if (service.getDestroyed()) {
                        if (loaded != null) loaded.close();
                        return;
                    }
                    if (loaded == null) {
                        AbrazoWakeService.status = "error";
                        service.showNotification("Falta preparar el idioma " + service.getLanguage()
                                + ". Abre Abrazo por voz y pulsa Preparar idioma.");
                        return;
                    }
                    // One model serves both the wake word and the order after it.
                    service.setDefaultModel(loaded);
                    service.setCallModel(loaded);
                    service.startListening();
                });
                return;
            }
            default:
                if (service.getDestroyed()) return;
                if (service.isAppActiveOrInCall()) {
                    service.stopListening();
                    service.setSuspended(true);
                    service.mainHandler.removeCallbacks(service.getResumeTask());
                    service.mainHandler.postDelayed(service.getResumeTask(), 5_000L);
                } else if (service.getSpeechService() == null) {
                    service.mainHandler.post(service.getResumeTask());
                }
                return;
        }
    }
}
