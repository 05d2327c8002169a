/*
 * Names the six pipeline stages that FindingTracker marks and checks before allowing findings.
 */
package app.guard;

public enum Stage {
    INPUT,
    ANALYSIS,
    AI_TOOLS,
    CREDENTIALS,
    UPDATES,
    SIGNAL_BUS
}
