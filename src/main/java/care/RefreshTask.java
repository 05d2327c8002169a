package care;

import com.ixteren.mobile.PulsoService;

/** PULSO periodic checks; kind 5 follows the configuration once a minute. */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final PulsoService service;

    public RefreshTask(int kind, PulsoService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                // Stops the service once PULSO is no longer configured or enabled; otherwise
                // follows the care features (fall sensors on or off) and checks again in a minute.
                if (!PulsoStore.isConfigured(service) || !PulsoStore.isEnabled(service)) {
                    service.stopSelf();
                    return;
                }
                service.updateFallSensors();
                service.handler.postDelayed(this, 60_000L);
                return;
            default:
                return;
        }
    }
}
