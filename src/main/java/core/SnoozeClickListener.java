/*
 * Handles snooze buttons by kind; only kind 0 acts, asking EasyAlarms to snooze the given alarm
 * id.
 */
package core;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/** Snooze buttons; kind 0 is the easy alarm's "Recuérdamelo en 30 minutos". */
public final class SnoozeClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final String alarmId;

    public SnoozeClickListener(Activity activity, int kind, String alarmId) {
        this.activity = activity;
        this.kind = kind;
        this.alarmId = alarmId;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // An accepted snooze is confirmed and the screen closes. A refused one disables
                // the button so it is not pressed again, and the toast points to the check-in
                // button.
                if (EasyAlarms.snooze(activity, alarmId)) {
                    Toast.makeText(activity, "Te lo recordamos en 30 minutos.", Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    view.setEnabled(false);
                    Toast.makeText(activity, "Ya no se puede aplazar. Pulsa ESTOY BIEN HOY.", Toast.LENGTH_LONG).show();
                }
                return;
            default:
                return;
        }
    }
}
