/*
 * Performs one of three actions on a code string for FamilyActivity. Mode 0 passes it to
 * handleCode, mode 1 shares it through the system chooser, and any other mode opens the share
 * dialog with false as its second argument.
 */
package app.guard;

import android.content.Intent;

import com.jalnobex.app.FamilyActivity;

public final class FamilyTaskRunnable implements Runnable {
    public final int mode;
    public final FamilyActivity activity;
    public final String text;

    public FamilyTaskRunnable(FamilyActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                activity.showShareDialog(text, false);
                return;
            }
            case 1: {
                // The chooser lets the user pick any app that accepts plain-text sends. The text
                // goes out unchanged as EXTRA_TEXT.
                activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text), "Compartir c\u00f3digo de G\u00e9nesis"));
                return;
            }
            case 0: 
        }
        // Reached only for mode 0, whose empty case leaves the switch.
        activity.handleCode(text);
    }
}
