package app.actions;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import contacts.ContactSearch;

/**
 * Buttons of the "Buscar en tu agenda" dialog; cancelling the dialog counts as "Cancelar".
 */
public final class PermissionClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public final int mode;
    public final ContactSearch host;
    public final ContactSearchRequest request;

    public PermissionClickListener(ContactSearch host, ContactSearchRequest request, int mode) {
        this.mode = mode;
        this.host = host;
        this.request = request;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 searches at once when READ_CONTACTS is already held and launches the request
        // otherwise. Every other mode answers the page that the search was refused.
        switch (this.mode) {
            case 0:
                if (ContextCompat.checkSelfPermission(host.activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                    host.search(this.request);
                    return;
                } else {
                    host.launcher.launch("android.permission.READ_CONTACTS");
                    return;
                }
            default:
                this.host.finish(this.request, "denied", null);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.host.finish(this.request, "denied", null);
    }
}
