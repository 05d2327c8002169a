/*
 * Ties one committed order to one verification. The constructor makes a commit for the starting
 * order with fixed timestamps, signDeclaration builds the payee's declaration from that commit,
 * and verifyDeclaration checks a reply against it.
 */
package app.guard;

import java.security.KeyPair;
import java.security.PublicKey;

import model.Declaration;

/**
 * A single-use session: one successful verifyDeclaration finishes it, and any order change before
 * that blocks verification.
 */
public final class SignedOrderSession {
    public long counter = 1;
    public final KeyPair issuerPair;
    public final KeyPair payeePair;
    /**
     * The constructor commits to this starting order.
     */
    public Declaration order = SignatureSelfTest.sampleDestination;
    public boolean finished;
    public final VerificationSession commit;

    public SignedOrderSession(KeyPair issuer, KeyPair payee) {
        this.issuerPair = issuer;
        this.payeePair = payee;
        this.commit = GuardUtils.createCommit(issuer.getPrivate(), issuer.getPublic(), payee.getPublic(), order, 1800000000000L, 1000L, 7L);
    }

    public final String signDeclaration(Declaration destination) {
        // Only reads the commit's encoded text and changes no session state, so it can be called
        // any number of times.
        String code = (String) commit.request.details;
        return GuardUtils.buildDeclare(GuardUtils.parseCommit(code, issuerPair.getPublic(), payeePair.getPublic(), 1800000000001L), payeePair.getPrivate(), payeePair.getPublic(), issuerPair.getPublic(), destination, 1800000000002L);
    }

    public final synchronized void close() {
        finished = true;
        // Marks the commit closed as well, under the commit's own lock.
        synchronized (commit) {
            commit.closed = true;
        }
    }

    public final synchronized void setOrder(Declaration destination) {
        order = destination;
        // The counter only goes up, so an order changed and then restored still fails the counter
        // check in verifyDeclaration.
        counter++;
    }

    public final synchronized String verifyDeclaration(String response, long protectedNow, long expiredDeviceElapsed) {
        if (finished || counter != 1 || !order.sameAs(commit.declaration)) {
            // A refused call closes both the session and the commit, so every later call fails
            // too.
            close();
            throw new IllegalArgumentException("La orden ficticia cambió o se cerró.");
        }
        String result = (String) commit.verifyResponse(response, order, payeePair.getPublic(), issuerPair.getPublic(), protectedNow, expiredDeviceElapsed).first;
        // finished is set only after verifyResponse returns; if that call throws, the session
        // stays open for another attempt.
        finished = true;
        return result;
    }
}
