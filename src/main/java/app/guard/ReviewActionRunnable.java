package app.guard;

import app.messaging.StateRunnable;

import com.jalnobex.app.FamilyActivity;

import app.challenge.ChallengeInfo;

/**
 * Modes 0 and 1 answer the request with true or false, and both need the device credential first.
 * Other modes show a confirmation dialog whose accept button comes back here as mode 0 through
 * DialogActionListener and runGuarded.
 */
public final class ReviewActionRunnable implements Runnable {
    public final int mode;
    public final FamilyActivity activity;
    public final ChallengeData request;

    public ReviewActionRunnable(FamilyActivity familyActivity, ChallengeData challengeData, int i) {
        this.mode = i;
        this.activity = familyActivity;
        this.request = challengeData;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChallengeData challengeData = this.request;
        FamilyActivity familyActivity = this.activity;
        switch (this.mode) {
            case 0:
                int i = FamilyActivity.NONE;
                familyActivity.getClass();
                familyActivity.requireDeviceCredential(new StateRunnable(familyActivity, challengeData, true));
                return;
            case 1:
                int i2 = FamilyActivity.NONE;
                familyActivity.getClass();
                familyActivity.requireDeviceCredential(new StateRunnable(familyActivity, challengeData, false));
                return;
            default:
                int i3 = FamilyActivity.NONE;
                familyActivity.getClass();
                // The cast needs a request built with a ChallengeInfo. The other constructor
                // stores a String in details, and this cast would throw on it.
                new SecureAlertBuilder(familyActivity).setTitle("Confirma los datos exactos").setMessage(((ChallengeInfo) challengeData.details).describe() + "\n\nTu respuesta no autoriza un pago.").setNegativeButton("Volver", null).setPositiveButton("Verificar y responder", new DialogActionListener(familyActivity, challengeData, 0)).show();
                return;
        }
    }
}
