/*
 * Observer that forwards every value it receives to a DispatchFunction. Two ForwardingObservers
 * are equal, and hash alike, exactly when their delegates are equal, so a new wrapper around the
 * same delegate matches an earlier one.
 */
package app.actions;

import androidx.lifecycle.Observer;

public final class ForwardingObserver implements Observer {
    public final DispatchFunction delegate;

    public ForwardingObserver(DispatchFunction delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onChanged(Object value) {
        this.delegate.invoke(value);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Observer) || !(other instanceof ForwardingObserver)) {
            return false;
        }
        return this.delegate.equals(((ForwardingObserver) other).delegate);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }
}
