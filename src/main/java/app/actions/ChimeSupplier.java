/*
 * Function0 whose result depends on kind: Unit, a new ToneController, the current elapsedRealtime
 * as a Long, a freshly synthesized tone buffer, or a new LoopingAudioTrack. Each call builds a new
 * object or array.
 */
package app.actions;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChimeSupplier implements Function0<Object> {
    public final int kind;

    public ChimeSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                return new ToneController();
            case 2:
                return Long.valueOf(SystemClock.elapsedRealtime());
            case 3:
                // 4.5 s at 8 kHz: a 425 Hz tone for the first 1.5 s with a short fade in and out, then silence
                short[] samples = new short[36000];
                for (int i = 0; i < 36000; i++) {
                    double seconds = (double) i / 8000;
                    short sample = 0;
                    if (seconds < 1.5d) {
                        // The envelope rises over the first 12 ms, falls over the last 18 ms
                        // before 1.5 s and is capped at 1, and the squared sine below smooths both
                        // ramps.
                        double envelope = Math.min(Math.min(seconds / 0.012d, (1.5d - seconds) / 0.018d), 1.0d);
                        if (envelope < 0.0d) {
                            envelope = 0.0d;
                        }
                        double shaped = Math.sin((envelope * Math.PI) / 2);
                        // Peak amplitude is 0.24 of Short.MAX_VALUE. Example: i = 48 is 0.006 s,
                        // so the envelope is 0.5, the squared shape is 0.5 and the amplitude is
                        // 0.12 of full scale.
                        sample = (short) (Math.sin(seconds * 2670.353755551324d) * (0.24d * shaped * shaped) * Short.MAX_VALUE);
                    }
                    samples[i] = sample;
                }
                return samples;
            default:
                return new LoopingAudioTrack();
        }
    }
}
