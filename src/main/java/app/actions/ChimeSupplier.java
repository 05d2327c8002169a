package app.actions;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Builds a value per kind. Kinds 1, 3 and the default create a new object on every call, and kind
 * 2 reads the clock at call time.
 */
public final class ChimeSupplier implements Function0<Object> {
    public final int kind;

    public ChimeSupplier(int i) {
        this.kind = i;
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
                short[] sArr = new short[36000];
                for (int i2 = 0; i2 < 36000; i2++) {
                    double d = (double) i2 / 8000;
                    short s = 0;
                    if (d < 1.5d) {
                        // Envelope ramps 0 to 1 over the first 12 ms (96 samples) and back to 0
                        // over the last 18 ms of the tone, clamped to 0..1, then shaped by a
                        // quarter sine.
                        double min = Math.min(Math.min(d / 0.012d, (1.5d - d) / 0.018d), 1.0d);
                        if (min < 0.0d) {
                            min = 0.0d;
                        }
                        double sin = Math.sin((min * 3.141592653589793d) / 2);
                        // Peak amplitude is 0.24 × 32767 ≈ 7864, well inside the short range.
                        s = (short) (Math.sin(d * 2670.353755551324d) * (0.24d * sin * sin) * 32767);
                    }
                    sArr[i2] = s;
                }
                return sArr;
            default:
                return new LoopingAudioTrack();
        }
    }
}
