package app.guard;

import android.content.DialogInterface;

import com.jalnobex.app.ServiceActivity;

/**
 * Mode 0 takes a ServiceActivity and unlinks it. Any other mode runs the payload as a Runnable.
 */
public final class UnlinkClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object payload;

    public UnlinkClickListener(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                ServiceActivity serviceActivity = (ServiceActivity) payload;
                serviceActivity.getClass();
                try {
                    serviceActivity.accountStore.unlink();
                    // The screen state is cleared only after unlink succeeds. On failure the
                    // previous status stays shown and only a toast appears.
                    serviceActivity.accessStatus = null;
                    // With no token stored, the link form takes the status's place.
                    serviceActivity.linkForm = new String[]{null, null};
                    serviceActivity.notice = "V\u00ednculo quitado.";
                    serviceActivity.render();
                    return;
                } catch (Exception e) {
                    serviceActivity.showToast("No se pudo quitar el v\u00ednculo.");
                    return;
                }
            default:
                ((Runnable) payload).run();
                return;
        }
    }
}
