package jobs;

import android.os.SystemClock;

import com.ixteren.mobile.LostDeviceLocationService;

import core.AppServices;
import core.LostDeviceRequest;

import org.json.JSONObject;

/** Uploads a location report to the app server; the kind picks the report. */
public final class LocationUploadRunnable implements Runnable {
    public final LostDeviceLocationService service;
    public final LostDeviceRequest request;
    public final JSONObject body;
    public final int kind;

    public LocationUploadRunnable(LostDeviceLocationService service, LostDeviceRequest request, JSONObject body, int kind) {
        this.service = service;
        this.request = request;
        this.body = body;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 14: {
                // Lost-device fix. Runs on the location thread, so the throttle check in
                // onLocationChanged and this update happen in order.
                if (SystemClock.elapsedRealtime() - service.lastFixTime < 30000L) return;
                service.lastFixTime = SystemClock.elapsedRealtime();
                AppServices.request("POST", "/api/lost-device/" + request.id + "/location", request.token, body);
                return;
            }
            default:
                return;
        }
    }
}
