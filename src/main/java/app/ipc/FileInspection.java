package app.ipc;

import java.util.List;

/** What GuardUtils.inspectFile found in the first bytes of a picked file. */
public final class FileInspection {
    public final List<String> findings;
    public final String name;
    public final String headerType;
    public final int bytesExamined;

    public FileInspection(List<String> findings, String name, String headerType, int bytesExamined) {
        this.findings = findings;
        this.name = name;
        this.headerType = headerType;
        this.bytesExamined = bytesExamined;
    }
}
