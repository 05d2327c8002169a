package voice;

import android.content.Context;

import com.ixteren.mobile.AbrazoWakeService;

import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;

/**
 * The chat that Abrazo por voz works for ("account" in abrazo-voice-v1). Made with a recogniser
 * it is also that recogniser's listener: results reach the wake service only while the service
 * still uses that recogniser, so a late result of a closed one is dropped.
 */
public final class ChatIdProvider implements RecognitionListener {
    public final Context context;
    public final Recognizer recognizer;

    public ChatIdProvider(Context context) {
        this(context, null);
    }

    public ChatIdProvider(Context context, Recognizer recognizer) {
        this.context = context;
        this.recognizer = recognizer;
    }

    public String chatId() {
        String chatId = context.getSharedPreferences("abrazo-voice-v1", Context.MODE_PRIVATE).getString("account", "");
        return chatId == null ? "" : chatId.trim();
    }

    private AbrazoWakeService current() {
        AbrazoWakeService service = (AbrazoWakeService) context;
        return service.getRecognizer() == recognizer ? service : null;
    }

    @Override
    public void onPartialResult(String hypothesis) {
        AbrazoWakeService service = current();
        if (service != null) service.onPartialResult(hypothesis);
    }

    @Override
    public void onResult(String hypothesis) {
        AbrazoWakeService service = current();
        if (service != null) service.onResult(hypothesis);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        AbrazoWakeService service = current();
        if (service != null) service.onFinalResult(hypothesis);
    }

    @Override
    public void onError(Exception exception) {
        AbrazoWakeService service = current();
        if (service != null) service.onError(exception);
    }

    @Override
    public void onTimeout() {
        AbrazoWakeService service = current();
        if (service != null) service.onTimeout();
    }
}
