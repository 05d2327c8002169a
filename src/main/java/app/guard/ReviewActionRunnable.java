/*
 * Runs a review step on a challenge request. Modes 0 and 1 require the device credential before a
 * StateRunnable with true or false. Any other mode shows a confirmation of the exact details. That
 * dialog's positive button goes through DialogActionListener mode 0, which runs this class again
 * with mode 0, so confirming leads to the credential prompt and then StateRunnable with true.
 */
package app.guard;

import app.messaging.StateRunnable;

import com.jalnobex.app.FamilyActivity;

import app.challenge.ChallengeInfo;

public final class ReviewActionRunnable implements Runnable {
    public final int mode;
    public final FamilyActivity activity;
    public final ChallengeData request;

    public ReviewActionRunnable(FamilyActivity activity, ChallengeData request, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.getClass();
                activity.requireDeviceCredential(new StateRunnable(activity, request, true));
                return;
            case 1:
                activity.getClass();
                activity.requireDeviceCredential(new StateRunnable(activity, request, false));
                return;
            default:
                activity.getClass();
                new SecureAlertBuilder(activity).setTitle("Confirma los datos exactos").setMessage(((ChallengeInfo) request.details).describe() + "\n\nTu respuesta no autoriza un pago.").setNegativeButton("Volver", null).setPositiveButton("Verificar y responder", new DialogActionListener(activity, request, 0)).show();
                return;
        }
    }
}
