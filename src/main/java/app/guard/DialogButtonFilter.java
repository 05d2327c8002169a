/*
 * Sets the touch filter on each standard button of an AlertDialog once it is shown, because
 * getButton returns the buttons only after the dialog has been shown.
 */
package app.guard;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogButtonFilter implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public DialogButtonFilter(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Positive, negative and neutral buttons ignore touches while another window covers them.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // Skips any of the three buttons that the dialog was built without, for which
            // getButton returns null.
            if (this.dialog.getButton(which) == null) continue;
            this.dialog.getButton(which).setFilterTouchesWhenObscured(true);
        }
    }
}
