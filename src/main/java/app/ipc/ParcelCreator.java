package app.ipc;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.holder.SessionFlags;

public final class ParcelCreator implements Parcelable.Creator {

    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (this.kind) {
            case 0:
                int end = SessionFlags.readHeader(source);
                Intent intent = null;
                // Field 1 holds the wrapped Intent; any other field is skipped.
                while (source.dataPosition() < end) {
                    int field = source.readInt();
                    if ((char) field != '\u0001') {
                        SessionFlags.skipField(source, field);
                    } else {
                        intent = (Intent) SessionFlags.readParcelable(source, field, Intent.CREATOR);
                    }
                }
                SessionFlags.skipToEnd(source, end);
                return new IntentParcel(intent);
            default:
                IBinder binder = source.readStrongBinder();
                return new MessengerParcel(binder);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.kind) {
            case 0:
                return new IntentParcel[size];
            default:
                return new MessengerParcel[size];
        }
    }
}
