package app.guard;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import app.actions.PictureInPictureCompat;

/**
 * Builder whose dialogs are kept out of screenshots and recordings. Every dialog also gets
 * DialogButtonFilter attached as its show listener.
 */
public final class SecureAlertBuilder extends AlertDialog.Builder {
    public SecureAlertBuilder(Context context) {
        super(context);
    }

    @Override
    public android.app.AlertDialog create() {
        android.app.AlertDialog alertDialogCreate = super.create();
        Window window = alertDialogCreate.getWindow();
        if (window != null) {
            // FLAG_SECURE: keeps the dialog out of screenshots and recordings
            window.addFlags(8192);
            // hideOverlayWindows is only called on API 31 and above.
            if (Build.VERSION.SDK_INT >= 31) {
                PictureInPictureCompat.hideOverlayWindows(window);
            }
        }
        alertDialogCreate.setOnShowListener(new DialogButtonFilter(alertDialogCreate));
        return alertDialogCreate;
    }

    @Override
    public android.app.AlertDialog show() {
        android.app.AlertDialog alertDialogCreate = create();
        alertDialogCreate.show();
        return alertDialogCreate;
    }
}
