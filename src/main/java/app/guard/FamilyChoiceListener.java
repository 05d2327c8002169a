/*
 * Requires the device credential and then runs FamilyActionRunnable with action 10 when mode is 0,
 * or with action 9 for any other mode.
 */
package app.guard;

import android.content.DialogInterface;

import com.jalnobex.app.FamilyActivity;

public final class FamilyChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FamilyActivity activity;

    public FamilyChoiceListener(FamilyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            default: {
                activity.getClass();
                activity.requireDeviceCredential(new FamilyActionRunnable(activity, 9));
                return;
            }
            case 0: 
        }
        // Reached only from case 0, the empty case that leaves the switch.
        activity.getClass();
        activity.requireDeviceCredential(new FamilyActionRunnable(activity, 10));
    }
}
