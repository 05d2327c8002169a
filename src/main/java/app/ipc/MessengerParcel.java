/*
 * Carries a Messenger across a Parcel as its strong binder alone, and ParcelCreator kind 1 wraps
 * the binder it reads in a new Messenger. Equality and hashing both go through the binder, so two
 * instances built from the same binder are equal and hash alike.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerParcel implements Parcelable {
    public static final Parcelable.Creator<MessengerParcel> CREATOR = new ParcelCreator(1);
    public final Messenger messenger;

    public MessengerParcel(IBinder binder) {
        this.messenger = new Messenger(binder);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        // An argument of another class is caught as a ClassCastException and treated as unequal.
        if (obj == null) {
            return false;
        }
        try {
            IBinder binder = this.messenger.getBinder();
            IBinder otherBinder = ((MessengerParcel) obj).messenger.getBinder();
            return binder.equals(otherBinder);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.messenger.getBinder().hashCode();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeStrongBinder(this.messenger.getBinder());
    }
}
