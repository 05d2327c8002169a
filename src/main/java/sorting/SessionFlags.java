package sorting;

import app.guard.StringPair;

import java.util.Comparator;

/**
 * Orders the blocked-list rows (kind 3): entries with a visible number first, by number, then the
 * hidden ones by their tag, so the numbering of hidden rows is stable.
 */
public final class SessionFlags implements Comparator<StringPair> {
    public final int kind;

    public SessionFlags(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(StringPair a, StringPair b) {
        if (a.second != null && b.second != null) return a.second.compareTo(b.second);
        if (a.second != null) return -1;
        if (b.second != null) return 1;
        return a.first.compareTo(b.first);
    }
}
