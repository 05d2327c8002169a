/*
 * Completes a pending future reached through field b when a(value) is called, or fails it from
 * finalize if this object is collected while that future is still not done; d records whether
 * a(value) ran, and a serves as the tag in the failure message.
 */
package com.google.android.gms.internal.play_billing;

public final class I1 {
    public Object a;
    public K1_2 b;
    public L1_2 c;
    public boolean d;

    public final void a(Object value) {
        d = true;
        K1_2 futureRef = this.b;
        if (futureRef != null) {
            J1_2 future = futureRef.b;
            // A null value is replaced by H1_2.g before being passed on, and a, b and c are
            // cleared only when H1_2.f.x returns true.
            Object stored = value == null ? H1_2.g : value;
            if (H1_2.f.x(future, null, stored)) {
                H1_2.d(future);
                a = null;
                this.b = null;
                this.c = null;
            }
        }
    }

    // Fails the pending future when the completer is collected without having been set.
    @Override
    public final void finalize() {
        K1_2 futureRef = this.b;
        if (futureRef != null) {
            H1_2 future = futureRef.b;
            if (!future.isDone()) {
                P.b_2 exception = new P.b_2("The completer object was garbage collected - this future would otherwise never complete. The tag was: "
                        .concat(String.valueOf(a)), 3);
                w0_2 failure = new w0_2(exception);
                if (H1_2.f.x(future, null, failure)) {
                    H1_2.d(future);
                }
            }
        }
        // c receives i(null) only when a(value) was never called, whether or not the future branch
        // above ran.
        if (!d) {
            L1_2 completer = this.c;
            if (completer != null) {
                completer.i(null);
            }
        }
    }
}
