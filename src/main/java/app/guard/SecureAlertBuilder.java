/*
 * Builds alert dialogs whose windows are marked secure, are passed to
 * PictureInPictureCompat.hideOverlayWindows on Android 12 and later, and get a DialogButtonFilter
 * as their show listener.
 */
package app.guard;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import app.actions.PictureInPictureCompat;

public final class SecureAlertBuilder extends AlertDialog.Builder {
    public SecureAlertBuilder(Context context) {
        super(context);
    }

    @Override
    public android.app.AlertDialog create() {
        android.app.AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Keeps the dialog out of screenshots and recordings.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PictureInPictureCompat.hideOverlayWindows(window);
            }
        }
        dialog.setOnShowListener(new DialogButtonFilter(dialog));
        return dialog;
    }

    @Override
    public android.app.AlertDialog show() {
        // show() builds through this class's create(), so a dialog shown from this builder carries
        // the flag and the show listener.
        android.app.AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
