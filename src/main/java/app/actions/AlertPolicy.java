/*
 * Value pair describing how a call chime should alert: an optional sound URI and whether to
 * vibrate. Equality covers both fields, with a null sound equal only to null, and
 * CallChimeController compares policies to decide whether to restart playback.
 */
package app.actions;

import android.net.Uri;

import java.util.Objects;

public final class AlertPolicy {
    public final Uri sound;
    public final boolean vibrate;

    public AlertPolicy(Uri sound, boolean vibrate) {
        this.sound = sound;
        this.vibrate = vibrate;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlertPolicy)) {
            return false;
        }
        AlertPolicy policy = (AlertPolicy) other;
        return Objects.equals(this.sound, policy.sound) && this.vibrate == policy.vibrate;
    }

    @Override
    public final int hashCode() {
        Uri uri = this.sound;
        // A null sound hashes as 0, so Policy(null, true) gives 0 * 31 + Boolean.hashCode(true) =
        // 1231.
        return ((uri == null ? 0 : uri.hashCode()) * 31) + Boolean.hashCode(this.vibrate);
    }

    @Override
    public final String toString() {
        return "Policy(sound=" + this.sound + ", vibrate=" + this.vibrate + ")";
    }
}
