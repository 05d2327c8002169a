/*
 * Holds one open check of a request against a declaration and verifies the signed answer to it. A
 * session stays usable only while the clock does not go backwards, less than five minutes have
 * passed and the binding matches; once any of these fails, it closes for good. verifyResponse
 * rechecks freshness, then the declaration, keys and token hash, and only then verifies the
 * signature and parses the payload. A valid payload closes the session and gives a status of
 * DENIED, MATCH or DIFFERENT.
 */
package app.guard;

import model.Declaration;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.PublicKey;

public final class VerificationSession {

    /**
     * Updated on every isFresh call, so the backwards-clock test compares with the previous call,
     * not the start.
     */
    public long lastSeen;
    public final Declaration declaration;
    public final String nonce;
    /**
     * Never set back to false once true.
     */
    public boolean closed;
    public final long expectedBinding;
    public final ChallengeData request;
    public final long startTime;

    public VerificationSession(ChallengeData request, Declaration declaration, String nonce, long now, long binding) {
        this.request = request;
        this.declaration = declaration;
        this.nonce = nonce;
        this.lastSeen = now;
        this.startTime = now;
        this.expectedBinding = binding;
    }

    // Closes the session for good once the clock goes backwards, five minutes pass or the binding changes.
    public final synchronized boolean isFresh(long now, long binding) {
        // With startTime 0, now 299999 is still fresh and now 300000 closes the session.
        if (now < this.lastSeen || now - this.startTime >= 300000L || binding != this.expectedBinding) {
            this.closed = true;
        }
        this.lastSeen = now;
        return !this.closed;
    }

    /**
     * Returns a SpeechSessionState whose first holds the status text and whose second holds the
     * answering declaration, or null for a denial.
     */
    public final SpeechSessionState verifyResponse(String response, Declaration current, PublicKey recipientKey, PublicKey senderKey, long now, long binding) {
        // isFresh locks the same monitor; Java monitors are reentrant, so the nested call does not
        // block.
        synchronized (this) {
            if (!isFresh(now, binding)) {
                throw new IllegalArgumentException("La comprobación se cerró, caducó o cambió la vinculación. Inicia otra.");
            }
            // The token hash is recomputed from the request id, sender, recipient, this session's
            // nonce and the current declaration, so a declaration edited after the session began
            // fails here.
            if (!this.declaration.sameAs(current) || !this.request.recipient.equals(GuardUtils.fingerprint(recipientKey)) || !this.request.sender.equals(GuardUtils.fingerprint(senderKey)) || !this.request.tokenHash.equals(GuardUtils.hashDeclaration(this.request.id, this.request.sender, this.request.recipient, this.nonce, current))) {
            } else {
                // The signature is verified with recipientKey before any payload field is parsed.
                byte[] payload = GuardUtils.verifySignature(response, "EG2.D.", recipientKey);
                Declaration responseDeclaration;
                SpeechSessionState result;
                try {
                    // The payload is read only as a sequence of bounded strings and hex fields.
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(payload);
                    DataInputStream reader = new DataInputStream(byteStream);
                    // Field order is fixed: tag, id, signature, recipient, sender, then status.
                    // The signing side must write the same order.
                    if (!GuardUtils.readBoundedString(reader, 20).equals("EG2:DECLARE")
                            || !GuardUtils.readHex(reader).equals(this.request.id)
                            || !GuardUtils.readHex(reader).equals(this.request.signature)
                            || !GuardUtils.readHex(reader).equals(this.request.recipient)
                            || !GuardUtils.readHex(reader).equals(this.request.sender)) {
                        // This is thrown before the status is read, so a payload for another
                        // request or with swapped keys fails with the same generic error.
                        throw GuardUtils.incorrectCodeError();
                    }

                    // DENY carries no declaration; DECLARE must be followed by three strings
                    // bounded at 120, 16 and 3 characters.
                    String statusField = GuardUtils.readBoundedString(reader, 10);
                    if (statusField.equals("DENY")) {
                        responseDeclaration = null;
                    } else {
                        if (!statusField.equals("DECLARE")) {
                            throw GuardUtils.incorrectCodeError();
                        }
                        responseDeclaration = new Declaration(GuardUtils.readBoundedString(reader, 120), GuardUtils.readBoundedString(reader, 16), GuardUtils.readBoundedString(reader, 3));
                    }
                    // Trailing bytes after the last field are refused, so the payload must end
                    // exactly where the status or declaration ends.
                    if (reader.available() != 0) {
                        throw GuardUtils.incorrectCodeError();
                    }
                    // Closed only after a fully valid payload; a parse error throws without
                    // closing, so the session remains open within its window.
                    this.closed = true;
                    result = new SpeechSessionState();
                    result.second = responseDeclaration;
                    // MATCH when the answered declaration equals the one this session holds,
                    // DIFFERENT when it does not, DENIED for a denial.
                    result.first = responseDeclaration == null ? "DENIED" : this.declaration.sameAs(responseDeclaration) ? "MATCH" : "DIFFERENT";
                } catch (IOException e) {
                    // Every read error, including truncated input, becomes the same incorrect-code
                    // error.
                    throw GuardUtils.incorrectCodeError();
                }

                return result;
            }

            synchronized (this) {
                // Reached only when the declaration, key or token check failed; the session
                // closes, so a later correct answer is refused as well.
                this.closed = true;
                throw new IllegalArgumentException("Los datos o el contacto cambiaron. Esta respuesta ya no sirve.");
            }
        }
    }
}
