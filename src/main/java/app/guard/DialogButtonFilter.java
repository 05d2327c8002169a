package app.guard;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Buttons exist only once the dialog is shown, which is why this runs in onShow.
 */
public final class DialogButtonFilter implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public DialogButtonFilter(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Positive, negative and neutral buttons ignore touches while another window covers them.
        for (int n : new int[]{-1, -2, -3}) {
            // A dialog without that button returns null, which is skipped.
            if (this.dialog.getButton(n) == null) continue;
            this.dialog.getButton(n).setFilterTouchesWhenObscured(true);
        }
    }
}
