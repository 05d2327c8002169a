/*
 * Holds one guard challenge request in one of two layouts, chosen by which constructor runs, with
 * a digest of the raw payload taken at construction. Callers read the public fields directly.
 * ChallengeVerifier casts details back to ChallengeInfo and compares id, tokenHash, sender and
 * recipient with a signed answer. checkNotExpired applies one age window to both kinds.
 */
package app.guard;

import app.challenge.ChallengeInfo;

/**
 * Kind 0 is built with a ChallengeInfo and hashes the payload into tokenHash. Kind 1 keeps the
 * commit hash in tokenHash, the signed code in details and the payload hash in signature.
 */
public final class ChallengeData {
    /**
     * Set only by the constructor used, 1 for the code layout and 0 for the ChallengeInfo layout;
     * checkNotExpired uses it only to pick its message.
     */
    public final int kind;
    public final String id;
    public final String sender;
    public final String recipient;
    public final long issuedAt;
    public final Object details;
    public final String signature;
    public final String tokenHash;

    public ChallengeData(String id, String sender, String recipient, long issuedAt, String hash, String code, byte[] payload) {
        this.kind = 1;
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.issuedAt = issuedAt;
        this.tokenHash = hash;
        this.details = code;
        this.signature = GuardUtils.sha256Hex(payload);
    }

    public ChallengeData(String id, String sender, String recipient, long issuedAt, ChallengeInfo details, String signature, byte[] payload) {
        this.kind = 0;
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.issuedAt = issuedAt;
        this.details = details;
        this.signature = signature;
        this.tokenHash = GuardUtils.sha256Hex(payload);
    }
    /**
     * Throws when issuedAt is negative, lies after now, or is 300000 or more before now. For
     * example, with issuedAt 1000, now 300999 gives age 299999 and passes, while now 301000 gives
     * age 300000 and throws.
     */
    public final void checkNotExpired(long now) {
        long age; long issuedAt;
        switch (this.kind) {
            case 0: issuedAt = this.issuedAt; age = now - issuedAt; if (issuedAt < 0L || now < issuedAt || age >= 300000L) throw new IllegalArgumentException("La petici\u00f3n ha caducado o los relojes no coinciden. Inicia una nueva comprobaci\u00f3n."); break;
            default: issuedAt = this.issuedAt; age = now - issuedAt; if (issuedAt < 0L || now < issuedAt || age >= 300000L) throw new IllegalArgumentException("La comprobaci\u00f3n caduc\u00f3 o los relojes no coinciden. Inicia otra.");
        }
    }
}
