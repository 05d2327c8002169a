package app.actions;

import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import contacts.ContactSearch;

/**
 * Buttons of the "Buscar en tu agenda" dialog; cancelling the dialog counts as "Cancelar".
 */
public final class PermissionClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public final int mode;
    public final ContactSearch host;
    public final ContactSearchRequest callback;

    public PermissionClickListener(ContactSearch host, ContactSearchRequest callback, int mode) {
        this.mode = mode;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 searches at once when READ_CONTACTS is already held and launches the request
        // otherwise. Every other mode answers the page that the search was refused.
        switch (this.mode) {
            case 0:
                ContactSearch host = this.host;
                if (ContextCompat.checkSelfPermission(host.activity, "android.permission.READ_CONTACTS") == 0) {
                    host.search(this.callback);
                    return;
                } else {
                    host.launcher.launch("android.permission.READ_CONTACTS");
                    return;
                }
            default:
                this.host.finish(this.callback, "denied", null);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.host.finish(this.callback, "denied", null);
    }
}
