package app.guard;

import app.challenge.ChallengeInfo;

/**
 * Kind 0 is built with a ChallengeInfo and hashes the challenge bytes into tokenHash. Kind 1 keeps
 * the token as given and stores the login hash in signature.
 */
public final class ChallengeData {
    public final int kind;
    public final String phone;
    public final String code;
    public final String deviceId;
    public final long issuedAt;
    public final Object details;
    public final String signature;
    public final String tokenHash;

    public ChallengeData(String phone, String code, String deviceId, long issuedAt, String token, String signature, byte[] login) {
        this.kind = 1;
        this.phone = phone;
        this.code = code;
        this.deviceId = deviceId;
        this.issuedAt = issuedAt;
        this.tokenHash = token;
        this.details = signature;
        this.signature = GuardUtils.sha256Hex(login);
    }

    public ChallengeData(String phone, String code, String deviceId, long issuedAt, ChallengeInfo details, String signature, byte[] challenge) {
        this.kind = 0;
        this.phone = phone;
        this.code = code;
        this.deviceId = deviceId;
        this.issuedAt = issuedAt;
        this.details = details;
        this.signature = signature;
        this.tokenHash = GuardUtils.sha256Hex(challenge);
    }
    /**
     * Both kinds use the same rule and differ only in the message. A negative or future issuedAt
     * is rejected, and so is an age of 5 minutes or more. With issuedAt 10,000, a now of 309,999
     * passes and 310,000 throws.
     */
    public final void checkNotExpired(long now) {
        long age; long issuedAt;
        switch (this.kind) {
            case 0: issuedAt = this.issuedAt; age = now - issuedAt; if (issuedAt < 0L || now < issuedAt || age >= 300000L) throw new IllegalArgumentException("La petici\u00f3n ha caducado o los relojes no coinciden. Inicia una nueva comprobaci\u00f3n."); break;
            default: issuedAt = this.issuedAt; age = now - issuedAt; if (issuedAt < 0L || now < issuedAt || age >= 300000L) throw new IllegalArgumentException("La comprobaci\u00f3n caduc\u00f3 o los relojes no coinciden. Inicia otra.");
        }
    }
}
