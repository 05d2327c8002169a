/*
 * Combines a fixed library list, formatted once at construction, with libraries read from the
 * store's shared set to produce a space-separated name/version summary.
 */
package versioninfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class VersionInfo {
    public final String libraries;
    public final ObjectHolder store;

    public VersionInfo(Set libraries, ObjectHolder store) {
        this.libraries = formatLibraries(libraries);
        this.store = store;
    }

    /**
     * Each entry becomes name/version, with single spaces between entries and none trailing; an
     * empty set yields no text, and any element that is not a LibraryVersion throws
     * ClassCastException.
     */
    public static String formatLibraries(Set libraries) {
        StringBuilder builder = new StringBuilder();
        Iterator it = libraries.iterator();
        while (it.hasNext()) {
            LibraryVersion library = (LibraryVersion) it.next();
            builder.append(library.libraryName);
            builder.append('/');
            builder.append(library.version);
            if (it.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public final String getLibrariesSummary() {
        ObjectHolder store = this.store;
        Set unmodifiableSet;
        synchronized ((HashSet) store.delegate) {
            unmodifiableSet = Collections.unmodifiableSet((HashSet) store.delegate);
        }
        // When the shared set is empty, only the fixed list is returned and the copy below is
        // skipped.
        if (unmodifiableSet.isEmpty()) {
            return this.libraries;
        }
        // The set is copied under the lock, so a library registered or removed meanwhile cannot
        // change it while the summary is built.
        Set snapshot;
        synchronized ((HashSet) store.delegate) {
            snapshot = Collections.unmodifiableSet(new HashSet((HashSet) store.delegate));
        }
        // Joins the fixed and registered entries with one space; for example, "a/1" and "b/2" give
        // "a/1 b/2".
        return this.libraries + ' ' + formatLibraries(snapshot);
    }
}
