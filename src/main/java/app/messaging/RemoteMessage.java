/*
 * Parcelable message that wraps a Bundle, with a reader for the sent time and parceling that
 * writes only the bundle.
 */
package app.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import support.DeviceInfo;

import collection.DataMap;

import parcel.ParcelableBase;

public final class RemoteMessage extends ParcelableBase {
    public static final Parcelable.Creator<RemoteMessage> CREATOR = new MessageCreator(0);
    public DataMap payload;

    public final Bundle bundle;
    public FileDownloadSink meta;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Accepts a Long or a numeric String; for example, "1500" gives 1500. An unparsable string
     * logs a warning and returns 0, and a missing value or one of any other type returns 0
     * silently.
     */
    public final long getSentTime() {
        Object obj = this.bundle.get("google.sent_time");
        if (obj instanceof Long) {
            return ((Long) obj).longValue();
        }
        if (!(obj instanceof String)) {
            return 0L;
        }
        try {
            return Long.parseLong((String) obj);
        } catch (NumberFormatException ignored) {
            Log.w("FirebaseMessaging", "Invalid sent time: ".concat(obj.toString()));
            return 0L;
        }
    }


    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Writes only the bundle, as field 2 inside the header; payload and meta are not parceled.
        int headerPosition = DeviceInfo.beginHeader(parcel, 20293);
        DeviceInfo.writeBundle(parcel, 2, this.bundle);
        DeviceInfo.finishHeader(parcel, headerPosition);
    }
}
