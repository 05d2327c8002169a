package app.actions;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Starts (or keeps) the chime of one ringing call until its deadline. expires is wall-clock
 * milliseconds; the controller's loop (RouteUpdateTask kind 2) counts on elapsedRealtime.
 */
public final class CallTimeoutTask implements Function0<Object> {
    public final String callId;
    public final long expires;
    public final CallChimeController controller;

    public CallTimeoutTask(String callId, long expires, CallChimeController controller) {
        this.callId = callId;
        this.expires = expires;
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        long remaining = this.expires - System.currentTimeMillis();
        if (remaining <= 0) {
            return Unit.INSTANCE;
        }
        // A different call's chime is ended first, so the new one starts from a fresh policy.
        if (!controller.tag.equals(this.callId)) {
            controller.stop();
        }
        controller.tag = this.callId;
        controller.deadline = SystemClock.elapsedRealtime() + remaining;
        controller.mainHandler.removeCallbacks(controller.stopTask);
        // The first tick runs now: it checks the call still rings, updates the chime and
        // schedules the next tick.
        controller.stopTask.run();
        return Unit.INSTANCE;
    }
}
