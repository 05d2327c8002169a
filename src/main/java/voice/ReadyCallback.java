/*
 * Forwards a TextToSpeech engine's start-up status to the wake service's current Speaker, which
 * then settles any speak request that was queued while the engine was starting.
 */
package voice;

import android.speech.tts.TextToSpeech;

import com.ixteren.mobile.AbrazoWakeService;

/** TextToSpeech start-up listeners; kind 0 is the wake service's speaker. */
public final class ReadyCallback implements TextToSpeech.OnInitListener {
    public final Object target;
    public final int kind;

    public ReadyCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onInit(int status) {
        switch (kind) {
            // Every kind takes this branch, so the target must be the wake service; a null speaker
            // drops the status.
            default: {
                AbrazoWakeService service = (AbrazoWakeService) target;
                Speaker speaker = service.getSpeaker();
                if (speaker != null) speaker.onInit(status);
                return;
            }
        }
    }
}
