/*
 * Holds one update release: a version name and numeric code, the file to fetch, its expected byte
 * count, a SHA-256 string and a certificate string. Equality, hashing and the text form all use
 * the same six fields in declaration order, so two releases match only when every field matches.
 */
package app.actions;

import kotlin.jvm.internal.Intrinsics;

public final class AppUpdateRelease {
    public final String version;
    public final long code;
    public final String file;
    public final long bytes;
    public final String sha256;
    public final String certificate;

    public AppUpdateRelease(String version, long code, String file, long bytes, String sha256, String certificate) {
        // Only file is checked for null here; the other reference fields are stored as given.
        Intrinsics.checkNotNullParameter(file, "file");
        this.version = version;
        this.code = code;
        this.file = file;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.certificate = certificate;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppUpdateRelease)) {
            return false;
        }
        AppUpdateRelease release = (AppUpdateRelease) other;
        if (!Intrinsics.areEqual(this.version, release.version)) {
            return false;
        }
        // code and bytes are compared as raw longs, so a release that differs only in size or code
        // is not equal.
        if (this.code != release.code) {
            return false;
        }
        if (!Intrinsics.areEqual(this.file, release.file)) {
            return false;
        }
        if (this.bytes != release.bytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, release.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.certificate, release.certificate)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the six fields from left to right with multiplier 31, starting from version; these
        // are the fields equals compares, so equal releases hash equally.
        return this.certificate.hashCode() + ((this.sha256.hashCode() + ((Long.hashCode(this.bytes) + ((this.file.hashCode() + ((Long.hashCode(this.code) + (this.version.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AppUpdateRelease(version=");
        sb.append(this.version);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", file=");
        sb.append(this.file);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", certificate=");
        sb.append(this.certificate);
        sb.append(')');
        return sb.toString();
    }
}
