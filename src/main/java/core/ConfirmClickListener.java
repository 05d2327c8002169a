/*
 * Handles the confirm button: both buttons are disabled first so no second tap reaches EasyAlarms,
 * then a successful confirm shows thanks and closes the screen after 1.5 s, and a refused one
 * closes it at once.
 */
package core;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** "ESTOY BIEN HOY": confirms the alarm, thanks the person and closes the screen. */
public final class ConfirmClickListener implements View.OnClickListener {
    public final Button ok;
    public final Button later;
    public final Activity activity;
    public final String alarmId;
    public final TextView prompt;

    public ConfirmClickListener(Button ok, Button later, Activity activity, String alarmId, TextView prompt) {
        this.ok = ok;
        this.later = later;
        this.activity = activity;
        this.alarmId = alarmId;
        this.prompt = prompt;
    }

    @Override
    public final void onClick(View view) {
        ok.setEnabled(false);
        later.setEnabled(false);
        // False for an unknown alarm or one whose data could not be updated.
        if (EasyAlarms.confirm(activity, alarmId)) {
            prompt.setText("Gracias. Hemos avisado de que estás bien.");
            // Leaves the thanks visible for a moment.
            prompt.postDelayed(activity::finish, 1500L);
        } else {
            activity.finish();
        }
    }
}
