/*
 * In mode 0, passes the text to the activity's handleCode. In any other mode, opens the system
 * share chooser with the text as a plain-text SEND intent.
 */
package app.guard;

import android.content.Intent;

import com.jalnobex.app.IndependentActivity;

public final class ShareTask implements Runnable {

    public final IndependentActivity activity;
    public final String text;
    public final int mode;

    public ShareTask(IndependentActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.handleCode(text);
                break;
            default:
                // Throws NullPointerException here if activity is null.
                activity.getClass();
                // Only the chooser is started; the text leaves the device only if the user picks a
                // target.
                activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text), "Compartir código de Génesis"));
                break;
        }
    }
}
