/*
 * A MainActivity whose isLocked always returns true; IncomingCallActivity opens it when the device
 * is locked or the app is not in front.
 */
package com.ixteren.mobile;

public final class LockedCallActivity extends MainActivity {
    public final boolean locked = true;

    @Override
    public final boolean isLocked() {
        return this.locked;
    }
}
