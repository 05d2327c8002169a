package callbacks;

import android.location.Location;

import androidx.core.util.Consumer;

import com.ixteren.mobile.LostDeviceLocationService;

import core.LostDeviceRequest;

/** Receives single location fixes; the kind says for whom. */
public final class LocationConsumer implements Consumer<Location> {
    public final Object target;
    public final int kind;
    public final Object extra;

    public LocationConsumer(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public final void accept(Location location) {
        switch (this.kind) {
            case 3: {
                // The extra fix asked on CHECK_LOST_DEVICE: handled like a periodic one while the
                // same request is still active. No fix (null) or a replaced request is dropped.
                LostDeviceLocationService service = (LostDeviceLocationService) this.target;
                LostDeviceRequest request = service.activeRequest;
                if (location != null && request != null && request.id.equals(((LostDeviceRequest) this.extra).id)) {
                    service.onLocationChanged(location);
                }
                return;
            }
            default:
                return;
        }
    }
}
