package app.guard;

import android.content.Intent;

import com.jalnobex.app.FamilyActivity;

/**
 * Runs one of three actions on the family screen with a single string. Mode 0 handles it as a
 * code, mode 1 opens the system share sheet, and any other mode shows the share dialog.
 */
public final class FamilyTaskRunnable implements Runnable {
    public final int mode;
    public final FamilyActivity activity;
    public final String text;

    public FamilyTaskRunnable(FamilyActivity familyActivity, String string, int n) {
        this.mode = n;
        this.activity = familyActivity;
        this.text = string;
    }

    @Override
    public final void run() {
        String string = this.text;
        FamilyActivity familyActivity = this.activity;
        // Case 0 falls out of the switch to the trailing handleCode call. Every other branch
        // returns before reaching it.
        switch (this.mode) {
            default: {
                int n = FamilyActivity.NONE;
                familyActivity.showShareDialog(string, false);
                return;
            }
            case 1: {
                int n = FamilyActivity.NONE;
                // The chooser lets the user pick any app that accepts plain-text sends. The string
                // goes out unchanged as EXTRA_TEXT.
                familyActivity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", string), "Compartir c\u00f3digo de G\u00e9nesis"));
                return;
            }
            case 0: 
        }
        int n = FamilyActivity.NONE;
        familyActivity.handleCode(string);
    }
}
