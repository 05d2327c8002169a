package app.guard;

import android.content.DialogInterface;

import com.jalnobex.app.FamilyActivity;

/**
 * Mode 0 runs FamilyActionRunnable 10, and any other mode runs 9. Both run only after
 * requireDeviceCredential, never straight from the click.
 */
public final class FamilyChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FamilyActivity activity;

    public FamilyChoiceListener(FamilyActivity familyActivity, int n) {
        this.mode = n;
        this.activity = familyActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        FamilyActivity familyActivity = this.activity;
        switch (this.mode) {
            default: {
                int n2 = FamilyActivity.NONE;
                familyActivity.getClass();
                familyActivity.requireDeviceCredential(new FamilyActionRunnable(familyActivity, 9));
                return;
            }
            case 0: 
        }
        int n3 = FamilyActivity.NONE;
        familyActivity.getClass();
        familyActivity.requireDeviceCredential(new FamilyActionRunnable(familyActivity, 10));
    }
}
