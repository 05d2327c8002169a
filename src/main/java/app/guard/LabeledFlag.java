/*
 * Immutable pair of a text label and a yes-or-no flag.
 */
package app.guard;

public final class LabeledFlag {
    public final String label;
    public final boolean flagged;

    public LabeledFlag(String label, boolean flagged) {
        this.label = label;
        this.flagged = flagged;
    }
}
