/*
 * Holds one family location request that is waiting on permission: a share id, an expiry time and
 * a request id. equals, hashCode and toString all use these three fields, so two holders with the
 * same values are interchangeable.
 */
package app.actions;

import kotlin.jvm.internal.Intrinsics;

public final class PendingFamilyLocation {
    public final String shareId;
    public final long expiresAt;
    public final String requestId;

    public PendingFamilyLocation(String shareId, long expiresAt, String requestId) {
        this.shareId = shareId;
        this.expiresAt = expiresAt;
        this.requestId = requestId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingFamilyLocation)) {
            return false;
        }
        PendingFamilyLocation otherLocation = (PendingFamilyLocation) other;
        if (!Intrinsics.areEqual(this.shareId, otherLocation.shareId)) {
            return false;
        }
        if (this.expiresAt != otherLocation.expiresAt) {
            return false;
        }
        return Intrinsics.areEqual(this.requestId, otherLocation.requestId);
    }

    @Override
    public final int hashCode() {
        // Combines shareId, expiresAt and requestId in that order with multiplier 31, the same
        // fields that equals compares.
        return this.requestId.hashCode() + ((Long.hashCode(this.expiresAt) + (this.shareId.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PendingFamilyLocation(shareId=" + this.shareId + ", expiresAt=" + this.expiresAt + ", requestId=" + this.requestId + ')';
    }
}
