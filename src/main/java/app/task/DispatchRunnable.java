package app.task;

/**
 * Jobs run on a worker thread or the UI thread. kind selects the job; the roles of target and
 * payload depend on it.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
                // Family location: uploads one fix (target the service, payload the Location).
                family.FamilyTrackingStarter.upload((com.ixteren.mobile.FamilyLocationService) this.target,
                        (android.location.Location) this.payload);
                return;
            case 14:
                // Family location: tells the server the share stopped (target shareId, payload token).
                family.FamilyTrackingStarter.stop((String) this.target, (String) this.payload);
                return;
            default:
                return;
        }
    }
}
