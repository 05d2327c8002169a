/*
 * Dispatches request-screen actions by mode. Mode 0 shows the request form. Mode 1 returns to
 * start when there is no request and to the status screen otherwise. Mode 2 asks for device
 * confirmation with no declaration. Any other mode opens a dialog that confirms a denial.
 */
package app.guard;

import com.jalnobex.app.IndependentActivity;

public final class ConsentTask implements Runnable {

    public final IndependentActivity activity;
    public final ChallengeData request;
    public final int mode;

    public ConsentTask(IndependentActivity activity, ChallengeData request, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.showRequestForm(request);
                break;
            case 1:
                if (request == null) {
                    activity.showStart();
                } else {
                    activity.showRequestStatus();
                }
                break;
            case 2:
                // Passes a null declaration; in ConfirmTask's signing path a null declaration
                // produces the denial screen.
                activity.requestDeviceConfirmation(request, null);
                break;
            default:
                activity.getClass();
                // Only the positive button gets an action, handing the request to
                // DialogActionListener in mode 4; the negative button is given no listener.
                new SecureAlertBuilder(activity).setTitle("Negar la petición").setMessage("Tu contacto recibirá que no has pedido dinero. Tendrás que compartir la respuesta después de verificar el bloqueo del teléfono.").setNegativeButton("Volver", null).setPositiveButton("Verificar y responder", new DialogActionListener(activity, request, 4)).show();
                break;
        }
    }
}
