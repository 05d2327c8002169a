/*
 * Accepts at most one answer to a challenge and returns its verdict. checkWindow and verifyAnswer
 * share answered and lastSeen under the object's lock. The window check runs first, then the shown
 * details and both key fingerprints are matched to the stored request, and only then is the signed
 * payload parsed. Once answered is true, every later checkWindow returns false.
 */
package app.guard;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.PublicKey;

import app.challenge.ChallengeInfo;

public final class ChallengeVerifier {
    public boolean answered;
    public final ChallengeData request;
    public long lastSeen;
    public final long createdAt;
    public final long sessionStamp;

    public ChallengeVerifier(ChallengeData request, long createdAt, long sessionStamp) {
        if (createdAt < 0L || sessionStamp < 0L) throw GuardUtils.invalidCodeError();
        this.request = request;
        this.lastSeen = createdAt;
        this.createdAt = createdAt;
        this.sessionStamp = sessionStamp;
    }
    public final boolean verifyAnswer(String answer, ChallengeInfo shown, PublicKey recipientKey, PublicKey senderKey, long notAfter, long expectedStamp) {
        synchronized (this) {
            if (!checkWindow(notAfter, expectedStamp)) throw new IllegalArgumentException("Esta comprobaci\u00f3n ha caducado, cambi\u00f3 la vinculaci\u00f3n, se cancel\u00f3 o ya recibi\u00f3 una respuesta. Inicia otra.");
            // The cast holds only for requests built with a ChallengeInfo, the kind 0 layout.
            ChallengeInfo details = (ChallengeInfo)this.request.details;
            boolean sameDetails = details.requester.equals(shown.requester)
                    && details.destination.equals(shown.destination)
                    && details.amount.equals(shown.amount)
                    && details.reason.equals(shown.reason);
            boolean sameKeys = sameDetails
                    && this.request.recipient.equals(GuardUtils.fingerprint(recipientKey))
                    && this.request.sender.equals(GuardUtils.fingerprint(senderKey));
            // A mismatch uses up the verifier, so the same challenge cannot be retried with
            // changed details or keys.
            if (!sameDetails || !sameKeys) {
                synchronized (this) { this.answered = true; }
                throw new IllegalArgumentException("Los datos o el contacto han cambiado. La respuesta anterior ya no sirve.");
            }
            byte[] payload = GuardUtils.verifySignature(answer, "EG1.A.", recipientKey);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                // Reads, in order, the tag string and then hex fields that must equal the
                // request's id, tokenHash, recipient and sender; a mismatch or read error throws
                // before answered is set.
                if (!GuardUtils.readBoundedString(in, 20).equals("EG1:ANSWER")
                        || !GuardUtils.readHex(in).equals(this.request.id)
                        || !GuardUtils.readHex(in).equals(this.request.tokenHash)
                        || !GuardUtils.readHex(in).equals(this.request.recipient)
                        || !GuardUtils.readHex(in).equals(this.request.sender))
                    throw GuardUtils.invalidCodeError();
                String verdict = GuardUtils.readBoundedString(in, 20);
                // available() of zero means nothing follows the verdict; trailing bytes or any
                // word other than the two accepted verdicts are rejected.
                if (in.available() != 0 || (!verdict.equals("RECOGNIZE") && !verdict.equals("DO_NOT_RECOGNIZE")))
                    throw GuardUtils.invalidCodeError();
                answered = true;
                return verdict.equals("RECOGNIZE");
            } catch (IOException e) { throw GuardUtils.invalidCodeError(); }
        }
    }

    /**
     * Sets answered when notAfter is below lastSeen, is 300000 or more past createdAt, or the
     * stamp differs; lastSeen advances even then. With createdAt 0, notAfter 299999 passes, and a
     * later call with 299998 fails.
     */
    public final synchronized boolean checkWindow(long notAfter, long expectedStamp) {
        if (notAfter < lastSeen || notAfter - createdAt >= 300000L || sessionStamp != expectedStamp) answered = true;
        lastSeen = notAfter;
        return !answered;
    }
}
