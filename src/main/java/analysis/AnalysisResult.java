package analysis;

import java.util.List;

/** Outcome of ScamAnalyzer.analyzeText: the warnings in check order and the links counted. */
public final class AnalysisResult {
    public final List<String> warnings;
    public final int linkCount;
    /** Which analysis produced the result; 5 is the text review. */
    public final int kind;

    public AnalysisResult(List<String> warnings, int linkCount, int kind) {
        this.warnings = warnings;
        this.linkCount = linkCount;
        this.kind = kind;
    }

    /** True when at least one rule gave a warning. */
    public final boolean isSuspicious() {
        return !warnings.isEmpty();
    }
}
