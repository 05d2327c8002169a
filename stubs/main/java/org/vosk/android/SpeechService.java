// Stand-in for org.vosk.android.SpeechService of vosk-android, which no served artifact holds.
// Like vosk-android's own class it reads 16-bit mono audio from the microphone on its own thread,
// feeds it to the org.vosk.Recognizer and hands the recogniser's JSON to the listener on the main
// thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private final Recognizer recognizer;
    private final int sampleRate;
    private final int bufferSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioRecord recorder;
    private Thread thread;
    private volatile boolean running;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        this.sampleRate = (int) sampleRate;
        this.bufferSize = Math.round(this.sampleRate * 0.2f);
    }

    /** Starts reading the microphone; false when it is already listening or cannot be opened. */
    public boolean startListening(final RecognitionListener listener) {
        if (thread != null) return false;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                recorder.release();
                recorder = null;
                return false;
            }
        } catch (RuntimeException noMicrophone) {
            return false;
        }
        running = true;
        thread = new Thread(() -> readLoop(listener), "vosk-speech");
        thread.start();
        return true;
    }

    private void readLoop(RecognitionListener listener) {
        final AudioRecord record = recorder;
        short[] buffer = new short[bufferSize];
        try {
            record.startRecording();
            while (running && !Thread.interrupted()) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) throw new IOException("error reading audio buffer");
                if (recognizer.acceptWaveForm(buffer, read)) {
                    final String result = recognizer.getResult();
                    mainHandler.post(() -> listener.onResult(result));
                } else {
                    final String partial = recognizer.getPartialResult();
                    mainHandler.post(() -> listener.onPartialResult(partial));
                }
            }
            final String last = recognizer.getFinalResult();
            mainHandler.post(() -> listener.onFinalResult(last));
        } catch (final Exception error) {
            mainHandler.post(() -> listener.onError(error));
        } finally {
            try {
                record.stop();
            } catch (RuntimeException notStarted) {
                // The recording never started.
            }
            record.release();
        }
    }

    /** Stops reading; the listener gets the final result. */
    public boolean stop() {
        return stopThread();
    }

    private boolean stopThread() {
        Thread current = thread;
        if (current == null) return false;
        running = false;
        try {
            current.join(1000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    public void shutdown() {
        stopThread();
        recorder = null;
    }
}
