package app.actions;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one chime sound in a loop with the call audio attributes until cancel(). A sound that
 * cannot be played is dropped silently; the vibration goes on without it.
 */
public final class ScreenAction {
    public MediaPlayer player;

    public ScreenAction(Context context, Uri uri) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(CallNotifier.callAudioAttributes());
            mp.setDataSource(context, uri);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            this.player = mp;
        } catch (Exception e) {
            mp.release();
            this.player = null;
        }
    }

    public final void cancel() {
        MediaPlayer mp = this.player;
        this.player = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (RuntimeException ignored) {
            }
            mp.release();
        }
    }
}
