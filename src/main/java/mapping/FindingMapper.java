package mapping;

/**
 * Layer-defence lab: the stage a finding belongs to. Findings are numbered from 1 and map in
 * order onto stages 0 to 6; anything else has no stage (-1).
 */
public final class FindingMapper {
    private FindingMapper() {
    }

    public static int stageOf(int finding) {
        return finding >= 1 && finding <= 7 ? finding - 1 : -1;
    }
}
