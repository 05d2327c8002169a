package app.device;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/** What a release needs to know about this phone: its Android level and processor types. */
public final class DeviceInfo {
    public final int sdk;
    public final List<String> abis;

    public DeviceInfo(int sdk, List<String> abis) {
        this.sdk = sdk;
        this.abis = abis;
    }

    public static DeviceInfo current(Context context) {
        return new DeviceInfo(Build.VERSION.SDK_INT, Arrays.asList(Build.SUPPORTED_ABIS));
    }
}
