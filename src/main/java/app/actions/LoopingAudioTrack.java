package app.actions;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import kotlin.Lazy;

/**
 * Static track (transfer mode 0) at 8 kHz, 16-bit mono PCM, looping the shared sample buffer with
 * loop count -1 (forever).
 */
public final class LoopingAudioTrack {
   public final AudioTrack track;

   public LoopingAudioTrack() {
      int rate = 8000;
      AudioAttributes attrs = (new AudioAttributes.Builder()).setLegacyStreamType(0).setContentType(4).build();
      AudioFormat format = (new AudioFormat.Builder()).setSampleRate(rate).setEncoding(2).setChannelMask(4).build();
      AudioTrack.Builder builder = (new AudioTrack.Builder()).setAudioAttributes(attrs).setAudioFormat(format).setTransferMode(0);
      Lazy<Object> samples = ToneController.pcmSilence;
      // Two bytes per 16-bit sample: 8000 samples need 16000 bytes.
      AudioTrack audio = builder.setBufferSizeInBytes(((short[])samples.getValue()).length * 2).build();
      this.track = audio;

      try {
         rate = audio.write((short[])samples.getValue(), 0, ((short[])samples.getValue()).length);
         boolean condition = rate == ((short[])samples.getValue()).length;
         if (!condition) {
            throw new IllegalStateException("Check failed.".toString());
         }

         // A static track reports STATE_NO_STATIC_DATA (2) until its data is written, so the
         // initialized state (1) is checked after the write.
         condition = audio.getState() == 1;
         if (!condition) {
            throw new IllegalStateException("Check failed.".toString());
         }

         rate = audio.setLoopPoints(0, ((short[])samples.getValue()).length, -1);
         condition = rate == 0;
         if (!condition) {
            throw new IllegalStateException("Check failed.".toString());
         }
      } catch (RuntimeException error) {
         // Any failed check releases the native track before rethrowing.
         audio.release();
         throw error;
      }

   }
}
