package report;

import java.util.ArrayList;

import app.guard.LabeledFlag;

/** The lab's self-test results, one LabeledFlag per check (flagged = passed). Kind 1 is the lab run. */
public final class CheckReport {
    public final ArrayList<LabeledFlag> checks;
    public final int kind;

    public CheckReport(ArrayList<LabeledFlag> checks, int kind) {
        this.checks = checks;
        this.kind = kind;
    }

    public final int passedCount() {
        int passed = 0;
        for (LabeledFlag check : checks) if (check.flagged) passed++;
        return passed;
    }

    /** One line per check, "Superada" or "FALLA", in the order the checks ran. */
    public final String format() {
        StringBuilder text = new StringBuilder();
        for (LabeledFlag check : checks) {
            text.append(check.flagged ? "✓ Superada · " : "✗ FALLA · ").append(check.label).append('\n');
        }
        return text.toString();
    }
}
