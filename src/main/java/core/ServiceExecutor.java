/*
 * Adapts the lost-device service's handler to Executor, so callbacks given this executor run on
 * that handler's thread.
 */
package core;

import com.ixteren.mobile.LostDeviceLocationService;

import java.util.concurrent.Executor;

/** Runs work on the lost-device service's location thread. */
public final class ServiceExecutor implements Executor {
    public final LostDeviceLocationService service;

    public ServiceExecutor(LostDeviceLocationService service) {
        this.service = service;
    }

    @Override
    public final void execute(Runnable command) {
        // Commands run in the order they are posted.
        service.getHandler().post(command);
    }
}
