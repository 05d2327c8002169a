/*
 * Tracks which pipeline stages are marked compromised by recorded findings and decides whether a
 * further finding is still allowed. record maps a finding to a stage through FindingMapper, marks
 * that stage, then spreads the mark downstream. isAllowed maps a finding the same way and refuses
 * it when the stage it depends on is marked. Both methods are synchronized on the tracker, and
 * that lock also guards the revision counter that LayerDefenseTask reads.
 */
package app.guard;

import java.util.EnumSet;

import mapping.FindingMapper;

public final class FindingTracker {
    public final EnumSet<Stage> stages;
    /**
     * Set only by stage 5; once true, isAllowed returns false for every finding.
     */
    public boolean complete;
    /**
     * Incremented before the stage is mapped, so a finding that then throws as unknown still
     * advances it.
     */
    public long revision;

    public FindingTracker() {
        this.stages = EnumSet.noneOf(Stage.class);
    }

    public final synchronized void record(int finding) {
        if (finding == 0) {
            throw new IllegalArgumentException("Missing finding");
        }
        // Stops the counter from wrapping to a negative value on the next increment.
        if (this.revision == Long.MAX_VALUE) {
            throw new IllegalStateException("Revision exhausted");
        }
        this.revision++;

        int stage = FindingMapper.stageOf(finding);

        switch (stage) {
            case 0:
                stages.add(Stage.INPUT);
                break;
            case 1:
                stages.add(Stage.ANALYSIS);
                break;
            case 2:
                stages.add(Stage.CREDENTIALS);
                break;
            case 3:
                stages.add(Stage.UPDATES);
                stages.add(Stage.AI_TOOLS);
                break;
            case 4:
                stages.add(Stage.SIGNAL_BUS);
                break;
            case 5:
                 this.complete = true;
                 stages.addAll(EnumSet.allOf(Stage.class));
                 break;
            default:
                throw new IllegalArgumentException("Unknown finding");
        }

        // Propagate compromise to the stages downstream
        if (stages.contains(Stage.INPUT)) {
            // Order matters: INPUT adds ANALYSIS before the ANALYSIS check runs, so a stage 0
            // finding ends with INPUT, ANALYSIS and AI_TOOLS marked.
            stages.add(Stage.ANALYSIS);
        }
        if (stages.contains(Stage.ANALYSIS)) {
            stages.add(Stage.AI_TOOLS);
        }

        if (stages.contains(Stage.CREDENTIALS)) {
            // Marks every stage but does not set complete, so isAllowed can still return true for
            // stages 0 and 1.
            stages.addAll(EnumSet.allOf(Stage.class));
        }

        if (stages.contains(Stage.SIGNAL_BUS)) {
            stages.add(Stage.ANALYSIS);
            // This check comes last, so it adds AI_TOOLS itself instead of relying on the earlier
            // ANALYSIS step.
            stages.add(Stage.AI_TOOLS);
            stages.add(Stage.UPDATES);
        }
    }

    public final synchronized boolean isAllowed(int finding) {
        if (finding == 0 || this.complete) {
            return false;
        }
        // Example: after record of a stage 0 finding, a stage 3 finding is refused because
        // ANALYSIS is marked, while stages 0 and 1 are always allowed until complete.
        switch (FindingMapper.stageOf(finding)) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return !stages.contains(Stage.INPUT);
            case 3:
                return !stages.contains(Stage.ANALYSIS);
            case 4:
                return !stages.contains(Stage.AI_TOOLS);
            case 5:
                return !stages.contains(Stage.CREDENTIALS);
            case 6:
                return !stages.contains(Stage.UPDATES);
            default:
                return false;
        }
    }
}
