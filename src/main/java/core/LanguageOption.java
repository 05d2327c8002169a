package core;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** A command language of Abrazo por voz and its offline Vosk model. */
public final class LanguageOption {
    public static final List<LanguageOption> OPTIONS = Arrays.asList(
            new LanguageOption("es", "Español", "vosk-model-small-es-0.42"),
            new LanguageOption("en", "English", "vosk-model-small-en-us-0.15"),
            new LanguageOption("de", "Deutsch", "vosk-model-small-de-0.15"),
            new LanguageOption("it", "Italiano", "vosk-model-small-it-0.22"),
            new LanguageOption("pt", "Português", "vosk-model-small-pt-0.3"),
            new LanguageOption("fr", "Français", "vosk-model-small-fr-0.22"),
            new LanguageOption("nl", "Nederlands", "vosk-model-small-nl-0.22"));

    public final String code;
    public final String label;
    /** The model's name on the model server, also the name of its folder in the archive. */
    public final String model;

    public LanguageOption(String code, String label, String model) {
        this.code = code;
        this.label = label;
        this.model = model;
    }

    public File modelDir(Context context) {
        return new File(context.getFilesDir(), "vosk/" + code);
    }

    /** A model is ready once its unpacked folder holds the model's configuration. */
    public boolean isDownloaded(Context context) {
        return new File(modelDir(context), "conf/model.conf").isFile();
    }
}
