package platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.ixteren.mobile.LostDeviceLocationService;

import core.LostDeviceRequest;

/** Battery broadcasts for a service; the kind says which. */
public final class BatteryReceiver extends BroadcastReceiver {
    public final Object target;
    public final int kind;
    private boolean lowReported;

    public BatteryReceiver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 2: {
                // Lost device: when the battery first drops to 15 % or less while not charging,
                // one extra fix is sent so the last place is known before the phone dies.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                if (level < 0 || scale <= 0) return;
                boolean low = level * 100 / scale <= 15 && !charging;
                LostDeviceLocationService service = (LostDeviceLocationService) this.target;
                LostDeviceRequest request = service.activeRequest;
                if (low && !lowReported && request != null) {
                    service.requestSingleFix(request);
                }
                lowReported = low;
                return;
            }
            default:
                return;
        }
    }
}
