/*
 * Defines an immutable integer arithmetic progression that iterates as boxed Integers. The
 * constructor rounds last toward first to the final value the steps actually land on. iterator
 * hands first, that normalized last and step to IntProgressionIterator, which depends on reaching
 * last exactly.
 */
package core.range;

import java.util.Iterator;

public abstract class IntProgression implements Iterable<Integer> {

    public final int first;

    public final int last;

    public final int step;

    /**
      * Arithmetic progression from {@code first} towards {@code last} by {@code step}.
      * {@code last} is moved to the final element the progression actually reaches.
      *
      * @throws IllegalArgumentException if step is zero or Integer.MIN_VALUE.
      */
    public IntProgression(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // Negating MIN_VALUE overflows back to MIN_VALUE, and the negative-step branch below
        // computes -step.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = first;
        if (step > 0) {
            // When first is not below last, last stays as given, and a first greater than last
            // gives an empty progression.
            if (first < last) {
                
                // Both remainders are shifted into 0..step-1 before subtracting, so negative
                // bounds work too. Example: first 1, last 10, step 4: 10 mod 4 = 2 and 1 mod 4 =
                // 1, so the difference and excess are 1 and last becomes 9, matching 1, 5, 9.
                int difference = (
                        (last % step) < 0
                                ? (last % step) + step
                                : (last % step)
                ) - (
                        (first % step) < 0
                                ? (first % step) + step
                                : (first % step)
                );
                
                int excess = ((difference % step)) < 0 ? ((difference % step)) + step : ((difference % step));
                last -= excess;
            }
        }
        else if (step < 0) {
            if (first > last) {
                
                // Mirror of the positive case using -step. Example: first 10, last 1, step -4: 10
                // mod 4 = 2 and 1 mod 4 = 1, so the excess is 1 and last rises to 2, matching 10,
                // 6, 2.
                int difference = (
                        (first % -step) < 0
                                ? (first % -step) + -(step)
                                : (first % -step)
                ) - (
                        (last % -step) < 0
                                ? (last % -step) + -(step)
                                : (last % -step)
                );
                
                int excess = ((difference % -step)) < 0 ? ((difference % -step)) + -(step) : ((difference % -step));
                last += excess;
            }
        }
        else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.last = last;
        this.step = step;
    }

    /**
     * Each call returns a fresh iterator, so the progression can be traversed any number of times.
     */
    @Override
    final public Iterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
