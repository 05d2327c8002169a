package core;

import com.ixteren.mobile.LostDeviceLocationService;

/** Periodic checks chosen by kind. */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                // Lost-device check: ends the request once it is no longer valid, else checks
                // again in 30 s.
                LostDeviceLocationService service = (LostDeviceLocationService) this.target;
                LostDeviceRequest request = service.activeRequest;
                if (request == null) return;
                if (!AppServices.isLostDeviceEnabled(service) || !AppServices.isRequestValid(service, request)) {
                    AppServices.stopLostDevice(service, request.id);
                    return;
                }
                service.getHandler().postDelayed(this, 30000L);
                return;
            }
            case 7: {
                // Voice setup screen: refreshes the status line every 2 s while it is shown.
                com.ixteren.mobile.VoiceWakeSetupActivity activity = (com.ixteren.mobile.VoiceWakeSetupActivity) this.target;
                activity.updateStatus();
                activity.mainHandler.postDelayed(this, 2000L);
                return;
            }
            default:
                return;
        }
    }
}
