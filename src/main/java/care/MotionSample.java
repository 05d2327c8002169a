package care;

/** One paired reading: time (ns), acceleration in g and rotation (rad) since the last one. */
public final class MotionSample {
    public final long timestamp;
    public final double magnitude;
    public final double rotation;

    public MotionSample(long timestamp, double magnitude, double rotation) {
        this.timestamp = timestamp;
        this.magnitude = magnitude;
        this.rotation = rotation;
    }
}
