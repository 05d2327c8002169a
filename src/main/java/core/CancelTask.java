package core;

import android.os.CancellationSignal;

/** Cancels a pending request when it runs (kind 0: a single location fix). */
public final class CancelTask implements Runnable {
    public final CancellationSignal signal;
    public final int kind;

    public CancelTask(CancellationSignal signal, int kind) {
        this.signal = signal;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.signal.cancel();
                return;
            default:
                return;
        }
    }
}
