package app.task;

/**
 * Small jobs posted to a handler or run later. kind selects the job, and target is its argument.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 11:
                // "Comprobar y actualizar": the manual check on the screen's update thread.
                com.ixteren.mobile.AppUpdateActivity.runCheck((com.ixteren.mobile.AppUpdateActivity) this.target);
                return;
            case 12:
                // A posted route refresh: the manager re-applies its current route.
                ((app.actions.AudioRouteManager) this.target).applyRoute();
                return;
            case 13:
                // The ring time of a Telecom call is over: an unanswered call ends as missed.
                app.actions.CallManager.INSTANCE.disconnectIfInactive(((app.actions.IncomingCallSpec) this.target).id);
                return;
            case 14: {
                // The incoming call screen closes at the call's expiry.
                android.app.Activity activity = (android.app.Activity) this.target;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                return;
            }
            case 15:
                // A chime task posted to the main thread.
                ((kotlin.jvm.functions.Function0<?>) this.target).invoke();
                return;
            default:
                return;
        }
    }
}
