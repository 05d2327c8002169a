/*
 * Progression subclass with value equality and a "first..last" string form. equals and hashCode
 * ignore step.
 */
package core.range;

public final class IntRange extends IntProgression {

    /**
     * Because 1 > 0, this range is empty and its iterator yields nothing.
     */
    final public static IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // All empty ranges are equal whatever their bounds, for example 1..0 and 5..3, and
            // hashCode returns -1 for each to stay consistent.
            if (this.isEmpty() && ((IntRange)other).isEmpty()) {
                return true;
            }
            else {
                return (this.first == ((IntRange)other).first) && (this.last == ((IntRange)other).last);
            }
        }
        else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        if (this.isEmpty()) {
            return -1;
        }
        else {
            // Example: 2..5 hashes to 31 * 2 + 5 = 67.
            return (31 * this.first) + this.last;
        }
    }

    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        return "" + this.first + ".." + this.last;
    }
}
