/*
 * Walks a progression from first to finalElement by step and returns each value boxed. Termination
 * is detected by equality with finalElement, not by ordering, so finalElement must be reachable
 * from first in whole steps, as IntProgression's normalization provides.
 */
package core.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator<Integer> {

    public final int step;

    public final int finalElement;

    public boolean hasNextValue;

    public int nextValue;

    public IntProgressionIterator(int first, int finalElement, int step) {
        this.step = step;
        this.finalElement = finalElement;
        // The iterator is empty when first already lies past finalElement in the step's direction.
        // nextValue is then parked on finalElement, so next throws at once.
        boolean hasNext = (this.step > 0) ? (first <= finalElement) : (first >= finalElement);
        this.hasNextValue = hasNext;
        this.nextValue = hasNext ? first : this.finalElement;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNextValue;
    }

    @Override
    public final Integer next() {
        final int value = this.nextValue;
        // Hitting finalElement returns it once and clears hasNextValue, and a later call sees the
        // same value and throws. Example: 1, 9, step 4 yields 1, 5, 9.
        if (value == this.finalElement) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }
            this.hasNextValue = false;
        }
        else {
            this.nextValue = value + this.step;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
