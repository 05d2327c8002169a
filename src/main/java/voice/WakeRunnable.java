package voice;

import com.ixteren.mobile.AbrazoWakeService;

/**
 * Wake service timers. Kind 0 resumes listening once the phone is free again (checking every 5 s
 * while it is not); kind 1 is the 5-minute limit of one recogniser run, which starts a fresh one.
 */
public final class WakeRunnable implements Runnable {
    public final AbrazoWakeService service;
    public final int kind;

    public WakeRunnable(AbrazoWakeService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (service.getDestroyed()) return;
        switch (kind) {
            case 0:
                if (service.isAppActiveOrInCall()) {
                    service.setSuspended(true);
                    service.mainHandler.postDelayed(this, 5_000L);
                    return;
                }
                service.setSuspended(false);
                if (service.getSpeechService() == null) service.startListening();
                return;
            default:
                service.stopListening();
                service.mainHandler.post(service.getResumeTask());
                return;
        }
    }
}
