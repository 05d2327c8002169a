/*
 * Immutable name/version pair with value equality, a hash that mixes both strings, and a readable
 * text form; both fields are non-null, and equals and hashCode rely on that.
 */
package versioninfo;

import format.Texts;

public final class LibraryVersion {
    public final String libraryName;
    public final String version;

    /**
     * Neither libraryName nor version may be null; passing null throws NullPointerException here.
     */
    public LibraryVersion(String libraryName, String version) {
        if (libraryName != null) {
            this.libraryName = libraryName;
        } else {
            throw new NullPointerException("Null libraryName");
        }
        if (version != null) {
            this.version = version;
        } else {
            throw new NullPointerException("Null version");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same = obj == this;
        if (same) {
            return true;
        }
        if (obj instanceof LibraryVersion) {
            LibraryVersion libraryVersion = (LibraryVersion) obj;
            // Both fields must match; the constructor guarantees that neither is null, so they can
            // be dereferenced here without checks.
            if (libraryName.equals(libraryVersion.libraryName) && version.equals(libraryVersion.version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Since * binds tighter than ^, this is ((libraryName hash ^ 1000003) * 1000003) ^ version
        // hash; the multiplication overflows and wraps silently, which does no harm for hashing.
        return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder libraryVersion = new StringBuilder();
        libraryVersion.append("LibraryVersion{libraryName=");
        libraryVersion.append(libraryName);
        libraryVersion.append(", version=");
        return Texts.concat(libraryVersion, version, "}");
    }
}
