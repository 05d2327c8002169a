package app.guard;

import com.jalnobex.app.ServiceActivity;

/**
 * Buttons of ServiceActivity ("Mi acceso a Escudo"). Action 0 closes the screen, action 1 starts a
 * fresh link with no prefilled values, and any other action asks before unlinking.
 */
public final class ServiceActionRunnable implements Runnable {
    public final int action;
    public final ServiceActivity activity;

    public ServiceActionRunnable(ServiceActivity serviceActivity, int n) {
        this.action = n;
        this.activity = serviceActivity;
    }

    @Override
    public final void run() {
        ServiceActivity serviceActivity = this.activity;
        switch (this.action) {
            default: {
                int n = ServiceActivity.NONE;
                serviceActivity.getClass();
                // Nothing is removed until "Quitar" is pressed. That button hands the activity to
                // UnlinkClickListener mode 0, and "Volver" just dismisses the dialog.
                new SecureAlertBuilder(serviceActivity).setTitle("Quitar v\u00ednculo").setMessage("Se borrar\u00e1 el acceso guardado en este tel\u00e9fono. Para volver a entrar necesitar\u00e1s un nuevo c\u00f3digo del administrador. No se cancela ning\u00fan cobro.").setNegativeButton("Volver", null).setPositiveButton("Quitar", new UnlinkClickListener(0, serviceActivity)).show();
                return;
            }
            case 1: {
                int n = ServiceActivity.NONE;
                serviceActivity.startLink(null, null);
                return;
            }
            case 0: 
        }
        serviceActivity.finish();
    }
}
