package care;

/** A detected strong fall; times in sensor nanoseconds, stillness in milliseconds. */
public final class FallEvent {
    // The rule set that judged the fall.
    public final String classifier = "umbral-v1";
    public final long impactAt;
    public final long detectedAt;
    public final double peakG;
    public final double rotationRadians;
    public final long stillMillis;

    public FallEvent(long impactAt, long detectedAt, double peakG, double rotationRadians, long stillMillis) {
        this.impactAt = impactAt;
        this.detectedAt = detectedAt;
        this.peakG = peakG;
        this.rotationRadians = rotationRadians;
        this.stillMillis = stillMillis;
    }
}
