/*
 * Keeps a byte array in a binder-style base class whose descriptor names the dynamic
 * IObjectWrapper interface.
 */
package app.wrapper;

import com.google.android.gms.internal.play_billing.f_2;

public final class ObjectWrapperByteArray extends f_2 {

    public final byte[] bytes;

    public ObjectWrapperByteArray(Object object) {
        super("com.google.android.gms.dynamic.IObjectWrapper", 2);
        this.bytes = (byte[])object;
    }
}
