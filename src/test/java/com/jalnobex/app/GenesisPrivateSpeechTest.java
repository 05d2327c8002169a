package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The private speech review reads only the reviewed text. */
@RunWith(RobolectricTestRunner.class)
public class GenesisPrivateSpeechTest {
    @Before
    public void grantOverlayHiding() {
        new GenesisLabScreensTest().grantOverlayHiding();
    }


    @Test
    public void reviewGatesReadingAndEditsWithdrawIt() {
        PrivateSpeechActivity speech = Robolectric.buildActivity(PrivateSpeechActivity.class,
                GenesisLabScreensTest.fromHelp("Voz privada · laboratorio")).setup().get();
        ShadowTextToSpeech voice = shadowOf(speech.speaker);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Nothing written: the review is refused with the code's message.
        speech.reviewToggle.setChecked(true);
        assertFalse(speech.reviewToggle.isChecked());
        assertEquals("Escribe o dicta un mensaje antes de revisarlo.", speech.statusView.getText().toString());

        speech.input.setText("Hola, soy Ana. Llego en diez minutos.");
        assertFalse(speech.speakButton.isEnabled());
        speech.reviewToggle.setChecked(true);
        assertTrue(speech.speakButton.isEnabled());
        press(speech.content, "Leer en voz alta");
        assertEquals("Hola, soy Ana. Llego en diez minutos.", voice.getLastSpokenText());
        assertEquals("Lectura terminada.", speech.statusView.getText().toString());

        // «Detener» while the voice reads: the status says it stopped; the late "done" is dropped.
        speech.speakButton.performClick();
        ShadowLooper.runMainLooperOneTask();
        assertEquals("Leyendo en voz alta…", speech.statusView.getText().toString());
        press(speech.content, "Detener");
        assertEquals("Lectura detenida.", speech.statusView.getText().toString());

        // An edit withdraws the review; progress of the older reading is dropped.
        String older = String.valueOf(speech.speechGeneration);
        speech.input.append(" Hasta ahora.");
        assertFalse(speech.reviewToggle.isChecked());
        assertNull(speech.speechState.reviewedMessage);
        assertFalse(speech.speakButton.isEnabled());
        speech.post(older, "Leyendo en voz alta…");
        ShadowLooper.idleMainLooper();
        assertEquals("Lectura detenida.", speech.statusView.getText().toString());
        // The field holds at most 1000 characters, so the watcher's limit is never passed.
        speech.input.setText("x".repeat(1200));
        assertEquals(1000, speech.speechState.message.length());
    }
}
