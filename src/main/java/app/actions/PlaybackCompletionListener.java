/*
 * Once a MediaPlayer finishes, this asks the manager to stop playback, which also deletes the
 * played file.
 */
package app.actions;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
   public final VoicePlaybackManager manager;

   public PlaybackCompletionListener(VoicePlaybackManager manager) {
      this.manager = manager;
   }

   public final void onCompletion(MediaPlayer player) {
      this.manager.stopPlayback();
   }
}
