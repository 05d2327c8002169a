package app.actions;

import android.content.DialogInterface;

import com.ixteren.mobile.MainActivity;

import app.host.PermissionHost;
import app.permissions.PermissionUtils;

public final class PermissionClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final PermissionHost host;
    public final PermissionCallback callback;

    public PermissionClickListener(PermissionHost host, PermissionCallback callback, int mode) {
        this.mode = mode;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 grants at once when READ_CONTACTS is already held and launches the request
        // otherwise. Every other mode goes through request code 14.
        switch (this.mode) {
            case 0:
                PermissionHost host = this.host;
                if (PermissionUtils.checkPermission((MainActivity) host.activity, "android.permission.READ_CONTACTS") == 0) {
                    host.notifyGranted(this.callback);
                    return;
                } else {
                    ((androidx.activity.result.ActivityResultLauncher) host.launcher).launch("android.permission.READ_CONTACTS", null);
                    return;
                }
            default:
                PermissionHost.request(this.host, this.callback, 14);
        }
    }
}
