package care;

import java.util.ArrayDeque;

/** Tracking state of the strong-fall detector in PulsoService. */
public final class FallDetector {
    public long lastTimestamp;
    public long cooldownUntil;
    public final ArrayDeque<MotionSample> samples = new ArrayDeque<>();
    public long impactAt;
    public double peakG;
    public double rotation;
    public long stillSince;

    /** Drops the tracked samples and any impact; the cooldown is kept. */
    public final void reset() {
        lastTimestamp = 0L;
        samples.clear();
        impactAt = 0L;
        peakG = 0.0;
        rotation = 0.0;
        stillSince = 0L;
    }
}
