package app.actions;

import androidx.lifecycle.A_2;

public final class ForwardingObserver implements A_2 {
    public final DispatchFunction delegate;

    public ForwardingObserver(DispatchFunction delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void a(Object p0) {
        this.delegate.b(p0);
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and hashCode follow the delegate, so two wrappers around the same delegate
        // count as one observer when added or removed.
        if (!(other instanceof A_2) || !(other instanceof ForwardingObserver)) {
            return false;
        }
        return this.delegate.equals(((ForwardingObserver) other).delegate);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }
}
