/*
 * Builds a static, looping AudioTrack from the shared pcmSilence buffer for voice-call routing.
 * The constructor writes the buffer, verifies that the track initialised, and sets endless loop
 * points. It releases the track and rethrows if any step fails.
 */
package app.actions;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import kotlin.Lazy;

/**
 * Static track at 8 kHz, 16-bit mono PCM, looping the shared sample buffer with
 * loop count -1 (forever).
 */
public final class LoopingAudioTrack {
   public final AudioTrack track;

   public LoopingAudioTrack() {
      int rate = 8000;
      AudioAttributes attrs = (new AudioAttributes.Builder()).setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
      AudioFormat format = (new AudioFormat.Builder()).setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
      AudioTrack.Builder builder = (new AudioTrack.Builder()).setAudioAttributes(attrs).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC);
      Lazy<Object> samples = ToneController.pcmSilence;
      // The buffer size is in bytes, with two per 16-bit sample; for example, 8000 samples need
      // 16000 bytes.
      AudioTrack audio = builder.setBufferSizeInBytes(((short[])samples.getValue()).length * 2).build();
      this.track = audio;

      try {
         // The variable rate is reused here to hold the count of shorts written, which must equal
         // the whole buffer.
         rate = audio.write((short[])samples.getValue(), 0, ((short[])samples.getValue()).length);
         boolean condition = rate == ((short[])samples.getValue()).length;
         if (!condition) {
            throw new IllegalStateException("Check failed.");
         }

         // A static track reports STATE_NO_STATIC_DATA until its data is written, so the
         // initialized state is checked after the write.
         condition = audio.getState() == AudioTrack.STATE_INITIALIZED;
         if (!condition) {
            throw new IllegalStateException("Check failed.");
         }

         // In mono one frame is one sample, so the loop spans the entire buffer.
         rate = audio.setLoopPoints(0, ((short[])samples.getValue()).length, -1);
         condition = rate == AudioTrack.SUCCESS;
         if (!condition) {
            throw new IllegalStateException("Check failed.");
         }
      } catch (RuntimeException error) {
         // Without this release, a half-configured track would keep its native resources after the
         // constructor throws.
         audio.release();
         throw error;
      }

   }
}
