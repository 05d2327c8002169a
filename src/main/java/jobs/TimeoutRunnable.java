package jobs;

import android.app.Service;

/**
 * Kind 13: the ring a service keeps has expired, so the service stops.
 */
public final class TimeoutRunnable implements Runnable {
    public final int kind;
    public final Service service;

    public TimeoutRunnable(int kind, Service service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
            default:
                this.service.stopSelf();
        }
    }
}
