/*
 * Immutable value describing an incoming call: the call and conversation ids, the caller, the
 * avatar and whether it is video. It compares by all five fields and prints them all in toString.
 */
package app.actions;

import java.util.Objects;

public final class IncomingCallSpec {
    public final String avatar;
    public final String caller;
    public final String conversationId;
    public final String id;
    public final boolean video;

    public IncomingCallSpec(String id, String conversationId, String caller, boolean video, String avatar) {
        this.id = id;
        this.conversationId = conversationId;
        this.caller = caller;
        this.video = video;
        this.avatar = avatar;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IncomingCallSpec)) {
            return false;
        }
        IncomingCallSpec spec = (IncomingCallSpec) other;
        // Strings are compared with Objects.equals, so two specs holding null in the same field
        // are still equal.
        return Objects.equals(this.id, spec.id) && Objects.equals(this.conversationId, spec.conversationId) && Objects.equals(this.caller, spec.caller) && this.video == spec.video && Objects.equals(this.avatar, spec.avatar);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on each string directly, so it needs id, conversationId, caller
        // and avatar to be non-null. The fields fold in declaration order with the usual
        // multiplier 31.
        int idHash = this.id.hashCode() * 31;
        int conversationHash = this.conversationId.hashCode();
        return ((((((idHash + conversationHash) * 31) + this.caller.hashCode()) * 31) + Boolean.hashCode(this.video)) * 31) + this.avatar.hashCode();
    }

    @Override
    public final String toString() {
        return "IncomingCallSpec(id=" + this.id + ", conversationId=" + this.conversationId + ", caller=" + this.caller + ", video=" + this.video + ", avatar=" + this.avatar + ")";
    }
}
