package app.actions;

import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final int type;
    public final Object target;

    public AudioFocusHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onAudioFocusChange(int change) {
        // The target's runtime type must match type: 0 expects an AudioRouteManager and anything
        // else a ChimePlayer, or the cast throws.
        switch (this.type) {
            case 0:
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    ((AudioRouteManager) this.target).scheduleUpdate();
                    return;
                }
                return;
            default:
                ChimePlayer player = (ChimePlayer) this.target;
                // Negative values are the AudioManager focus-loss codes.
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    player.focusLost = false;
                    player.update();
                } else if (change < 0) {
                    // The focusLost flag is set before the pending action is cancelled, and the
                    // reference is dropped so it cannot be cancelled twice.
                    player.focusLost = true;
                    ScreenAction action = player.pendingAction;
                    if (action != null) {
                        action.cancel();
                    }
                    player.pendingAction = null;
                }
        }
    }
}
