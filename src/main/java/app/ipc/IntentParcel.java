/*
 * Wraps one Intent for parceling. writeToParcel stores it as field 1 inside a header opened and
 * closed through DeviceInfo, and ParcelCreator kind 0 reads field 1 back and skips any other
 * field.
 */
package app.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DeviceInfo;
import app.parcel.AbstractParcel;

public final class IntentParcel extends AbstractParcel {
    public static final Parcelable.Creator<IntentParcel> CREATOR = new ParcelCreator(0);
    public final Intent intent;

    public IntentParcel(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = DeviceInfo.beginHeader(out, 20293);
        DeviceInfo.writeParcelable(out, 1, intent, flags);
        DeviceInfo.finishHeader(out, start);
    }
}
