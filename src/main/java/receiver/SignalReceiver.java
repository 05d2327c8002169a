/*
 * Turns system broadcasts into PULSO activity signals when the kind is 4. An unlock or a
 * plugged-in charger is recorded on the service as a named signal, and a clock or time zone change
 * calls PulsoStore.refresh with an empty list. Any other kind, or any other action, does nothing.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import care.PulsoStore;

import com.ixteren.mobile.PulsoService;

import java.util.Collections;

/** System broadcasts for a service; kind 4 feeds PULSO's activity signals. */
public final class SignalReceiver extends BroadcastReceiver {
    public final Object target;
    public final int kind;

    public SignalReceiver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 4: {
                // For kind 4 the target must be a PulsoService; any other object throws
                // ClassCastException here.
                PulsoService service = (PulsoService) this.target;
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Both signals recorded here pass null as their second argument.
                    service.recordSignal("unlock", null);
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    service.recordSignal("charging", null);
                } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
                    // The clock moved: the reminder alarms are set again.
                    PulsoStore.INSTANCE.refresh(service, Collections.emptyList());
                }
                return;
            }
            default:
                return;
        }
    }
}
