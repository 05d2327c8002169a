package care;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.ixteren.mobile.PulsoService;

/** Significant motion: records a "movement" signal and arms the one-shot sensor again. */
public final class MotionTriggerListener extends TriggerEventListener {
    public final PulsoService service;

    public MotionTriggerListener(PulsoService service) {
        this.service = service;
    }

    @Override
    public final void onTrigger(TriggerEvent event) {
        service.recordSignal("movement", event != null ? event.timestamp : null);
        service.armSignificantMotion();
    }
}
