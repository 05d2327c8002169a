/*
 * Immutable options value read from a Holder's first and second slots, with a shared DEFAULT whose
 * enabled flag is false; equality and hashing both cover enabled and name.
 */
package auth;

import core.Holder;

import options.ClientOptions;

import util.Equality;

import java.util.Arrays;

public final class SessionState implements ClientOptions {

    public static final SessionState DEFAULT;

    public final boolean enabled;
    public final String name;


    static {
        Holder shareMetadata = new Holder(8, false);
        shareMetadata.first = Boolean.FALSE;
        DEFAULT = new SessionState(shareMetadata);
    }

    public SessionState(Holder builder) {
        // Unboxing the first slot throws NullPointerException if it holds null, so every builder
        // passed here must set it, as the static block does.
        enabled = (Boolean)builder.first;
        name = (String)builder.second;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = true;
        if (o == this) return true;
        else if (!(o instanceof SessionState)) return false;
        else {
            SessionState other = (SessionState)o;
            if (!Equality.equal((Object)null, (Object)null) || enabled != other.enabled) result = false;
            else if (!Equality.equal(name, other.name)) result = false;
            return result;
        }
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{null, enabled, name});
    }
}
