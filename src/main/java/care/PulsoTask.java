package care;

import android.os.SystemClock;

import com.ixteren.mobile.PulsoService;

import core.AppServices;

import org.json.JSONException;
import org.json.JSONObject;

/** PULSO work: kind 0 sends the pending signal to the server, kind 1 is the minute tick. */
public final class PulsoTask implements Runnable {
    public final PulsoService service;
    public final int kind;

    public PulsoTask(PulsoService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Runs on PulsoStore.executor. Only an unsent ("dirty") signal is sent; it stays
                // dirty when the server does not take it, for the next tick.
                String signal;
                long signalTime;
                synchronized (PulsoStore.INSTANCE) {
                    if (!PulsoStore.prefs(service).getBoolean("dirty", false)) return;
                    signal = PulsoStore.prefs(service).getString("signal", null);
                    signalTime = PulsoStore.prefs(service).getLong("signalTime", 0L);
                }
                if (signal == null) return;
                try {
                    JSONObject body = new JSONObject().put("signal", new JSONObject(signal))
                            .put("coverageStart", PulsoStore.prefs(service).getLong("coverageStart", 0L));
                    JSONObject answer = AppServices.request("POST", "/api/pulso/signal",
                            AppServices.sessionToken(service), body);
                    if (!AppServices.isSuccess(answer)) return;
                } catch (JSONException unreadable) {
                    // A signal that cannot be read is not sent again.
                }
                synchronized (PulsoStore.INSTANCE) {
                    // A newer signal recorded meanwhile stays dirty.
                    if (PulsoStore.prefs(service).getLong("signalTime", 0L) == signalTime) {
                        PulsoStore.prefs(service).edit().putBoolean("dirty", false).commit();
                    }
                }
                return;
            }
            case 1:
                // Main thread, at most once a minute after a signal.
                service.lastRunRealtime = SystemClock.elapsedRealtime();
                PulsoStore.executor.execute(new PulsoTask(service, 0));
                return;
            default:
                return;
        }
    }
}
