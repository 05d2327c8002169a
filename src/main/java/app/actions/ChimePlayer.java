package app.actions;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

/**
 * The sound and vibration of the in-app chime. CallChimeController sets soundUri, the flags and
 * the focus request; update() starts the sound while it is wanted and focus is held, stop() ends
 * everything.
 */
public final class ChimePlayer {
    public final Context context;
    public final AudioManager audioManager;
    public Uri soundUri;
    public boolean focusLost;
    public boolean finished;
    public AudioFocusRequest focusRequest;
    public Vibrator vibrator;
    public ScreenAction pendingAction;

    public ChimePlayer(Context context) {
        this.context = context;
        this.audioManager = context.getSystemService(AudioManager.class);
    }

    /**
     * Starts the sound once; later calls leave a playing sound alone. A lost focus or a stopped
     * chime plays nothing, and no sound wanted ends the one playing.
     */
    public final void update() {
        if (this.finished || this.focusLost || this.soundUri == null) {
            if (this.soundUri == null && this.pendingAction != null) {
                this.pendingAction.cancel();
                this.pendingAction = null;
            }
            return;
        }
        if (this.pendingAction == null) {
            this.pendingAction = new ScreenAction(this.context, this.soundUri);
        }
    }

    public final void stop() {
        this.finished = true;
        ScreenAction action = this.pendingAction;
        this.pendingAction = null;
        if (action != null) {
            action.cancel();
        }
        AudioFocusRequest request = this.focusRequest;
        this.focusRequest = null;
        if (request != null) {
            try {
                this.audioManager.abandonAudioFocusRequest(request);
            } catch (RuntimeException ignored) {
            }
        }
        Vibrator vib = this.vibrator;
        this.vibrator = null;
        if (vib != null) {
            try {
                vib.cancel();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
