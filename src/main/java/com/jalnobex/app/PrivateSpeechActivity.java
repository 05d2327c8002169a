package com.jalnobex.app;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.CheckedChangeHandler;
import app.guard.BaseGuardActivity;
import app.guard.InputChangeWatcher;
import app.guard.SpeechSessionState;
import app.task.TaskRunner;

/**
 * "Voz privada": the phone reads aloud a message only after the user has reviewed that exact text.
 * Any edit withdraws the review (InputChangeWatcher kind 1); the box runs CheckedChangeHandler;
 * speech progress comes back as TaskRunner kind 23. Nothing is stored or sent.
 */
public final class PrivateSpeechActivity extends BaseGuardActivity {
    /** InputChangeWatcher refuses longer text, so the field never takes more. */
    public static final int MAX_CHARS = 1000;

    public final SpeechSessionState speechState = new SpeechSessionState();
    public EditText input;
    public CheckBox reviewToggle;
    public Button speakButton;
    public TextView statusView;
    public TextToSpeech speaker;
    public boolean speakerReady;
    public boolean resumed;
    /** Bumped on every new reading and every stop, so late progress of an older one is dropped. */
    public int speechGeneration;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speechState.message = "";
        buildLayout("Voz privada", "Escribe o dicta un mensaje, revísalo y el teléfono lo leerá en voz alta. No se guarda ni se envía.");
        input = new EditText(this);
        input.setHint("Tu mensaje (hasta 1000 caracteres)");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHARS)});
        input.setSaveEnabled(false);
        content.addView(input);
        reviewToggle = new CheckBox(this);
        reviewToggle.setText("He revisado el mensaje y quiero que se lea");
        reviewToggle.setFilterTouchesWhenObscured(true);
        reviewToggle.setSaveEnabled(false);
        content.addView(reviewToggle);
        speakButton = addOptionButton("Leer en voz alta", true, this::speak);
        addOptionButton("Detener", false, this::stopSpeaking);
        statusView = addTextView("Escribe o dicta un mensaje.", 16);
        addOptionButton("Volver", false, this::finish);
        input.addTextChangedListener(new InputChangeWatcher(this, 1));
        reviewToggle.setOnCheckedChangeListener(new CheckedChangeHandler(this, 2));
        speaker = new TextToSpeech(this, status -> {
            speakerReady = status == TextToSpeech.SUCCESS;
            if (!speakerReady) statusView.setText("La voz del teléfono no está disponible.");
        });
        speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { post(id, "Leyendo en voz alta…"); }
            @Override public void onDone(String id) { post(id, "Lectura terminada."); }
            @Override public void onError(String id) { post(id, "No se pudo leer el mensaje."); }
        });
        render();
    }

    final void post(String generation, String status) {
        runOnUiThread(new TaskRunner(this, generation, status, 23));
    }

    /** Enables reading only for a reviewed text that is still the current one. */
    public final void render() {
        String reviewed = speechState.reviewedMessage;
        speakButton.setEnabled(reviewed != null && reviewed.equals(speechState.message));
    }

    public final void speak() {
        String reviewed = speechState.reviewedMessage;
        if (reviewed == null || !reviewed.equals(speechState.message)) {
            statusView.setText("Revisa el mensaje antes de leerlo.");
            return;
        }
        if (!speakerReady) {
            statusView.setText("La voz del teléfono no está disponible.");
            return;
        }
        speechGeneration++;
        if (speaker.speak(reviewed, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(speechGeneration)) != TextToSpeech.SUCCESS) {
            statusView.setText("No se pudo leer el mensaje.");
        }
    }

    public final void stopSpeaking() {
        speechGeneration++;
        if (speaker != null) speaker.stop();
        // A reading that was running says it stopped; its later progress is dropped.
        if ("Leyendo en voz alta…".contentEquals(statusView.getText())) statusView.setText("Lectura detenida.");
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override public final void onPause() {
        // Nothing is read aloud while the screen is not in front.
        resumed = false;
        stopSpeaking();
        super.onPause();
    }

    @Override public final void onDestroy() {
        if (speaker != null) speaker.shutdown();
        super.onDestroy();
    }
}
