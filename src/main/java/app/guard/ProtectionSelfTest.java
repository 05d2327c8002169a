package app.guard;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import app.challenge.ChallengeInfo;
import model.Declaration;

/**
 * Each selector runs one check of SignedOrderSession or ChallengeVerifier, and run returns true
 * only when the expected outcome is seen.
 */
public final class ProtectionSelfTest implements SelfTest {
    public final int selector;
    public final KeyPair firstPair;
    public final KeyPair secondPair;

    public ProtectionSelfTest(KeyPair keyPair, KeyPair keyPair2, int i) {
        this.selector = i;
        this.firstPair = keyPair;
        this.secondPair = keyPair2;
    }

    @Override // app.guard.SelfTest
    public final boolean run() {
        boolean z;
        switch (this.selector) {
            case 0:
                SignedOrderSession signedOrderSession = new SignedOrderSession(this.firstPair, this.secondPair);
                String encryptOrder = signedOrderSession.encryptOrder(SignatureSelfTest.sampleDestination);
                boolean z2 = true;
                try {
                    // The tampered declaration has to throw, and reaching the next line counts as
                    // a failure.
                    signedOrderSession.decryptOrder(SignatureSelfTest.swapDestinationLetter(encryptOrder), 1003L, 7L).equals("MATCH");
                    z = true;
                } catch (IllegalArgumentException e) {
                    z = false;
                }
                // The check passes only if the tampered copy was rejected and the untouched copy
                // on the same session still gives "MATCH".
                if (z || !signedOrderSession.decryptOrder(encryptOrder, 1004L, 7L).equals("MATCH")) {
                    z2 = false;
                }
                return z2;
            case 1:
                KeyPair keyPair = this.firstPair;
                PrivateKey issuerPrivate = keyPair.getPrivate();
                PublicKey issuerPublic = keyPair.getPublic();
                KeyPair keyPair2 = this.secondPair;
                VerificationSession createCommit = GuardUtils.createCommit(issuerPrivate, issuerPublic, keyPair2.getPublic(), SignatureSelfTest.sampleDestination, 1800000000000L, 1000L, 7L);
                SignedOrderSession signedOrderSession2 = new SignedOrderSession(keyPair, keyPair2);
                String str = (String) createCommit.request.details;
                PublicKey commitIssuerPublic = keyPair.getPublic();
                PublicKey commitPayeePublic = keyPair2.getPublic();
                // This declaration answers a separately created commit, not the session's own one,
                // so the session has to reject it.
                String declare = GuardUtils.buildDeclare(GuardUtils.parseCommit(str, commitIssuerPublic, commitPayeePublic, 1800000000001L), keyPair2.getPrivate(), keyPair2.getPublic(), keyPair.getPublic(), SignatureSelfTest.sampleDestination, 1800000000002L);
                try {
                    signedOrderSession2.decryptOrder(declare, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e2) {
                    return true;
                }
            case 2:
                SignedOrderSession signedOrderSession3 = new SignedOrderSession(this.firstPair, this.secondPair);
                String encryptOrder2 = signedOrderSession3.encryptOrder(SignatureSelfTest.sampleDestination);
                // Any setOrder raises the session counter above 1, which makes decryptOrder
                // refuse.
                signedOrderSession3.setOrder(new Declaration("OTRO DESTINO", "800", "EUR"));
                try {
                    signedOrderSession3.decryptOrder(encryptOrder2, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e3) {
                    return true;
                }
            case 3:
                SignedOrderSession signedOrderSession4 = new SignedOrderSession(this.firstPair, this.secondPair);
                Declaration declaration = SignatureSelfTest.sampleDestination;
                String encryptOrder3 = signedOrderSession4.encryptOrder(declaration);
                signedOrderSession4.setOrder(new Declaration("OTRO DESTINO", "800", "EUR"));
                // Restoring the original order still leaves the counter at 3, so the session has
                // to stay refused.
                signedOrderSession4.setOrder(declaration);
                try {
                    signedOrderSession4.decryptOrder(encryptOrder3, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e4) {
                    return true;
                }
            case 4:
                ChallengeInfo challengeInfo = new ChallengeInfo("Persona de prueba", "DESTINO", "800 EUR", "Ensayo");
                KeyPair keyPair3 = this.firstPair;
                PrivateKey requesterPrivate = keyPair3.getPrivate();
                PublicKey requesterPublic = keyPair3.getPublic();
                KeyPair keyPair4 = this.secondPair;
                ChallengeData createRequest = GuardUtils.createRequest(requesterPrivate, requesterPublic, keyPair4.getPublic(), challengeInfo, 1800000000000L);
                String buildAnswer = GuardUtils.buildAnswer(createRequest, keyPair4.getPrivate(), keyPair4.getPublic(), true, 1800000000001L);
                // The verifier is built with 1000 and 7 but checked with 1002 and 9, and the check
                // passes only if verifyAnswer throws.
                ChallengeVerifier challengeVerifier = new ChallengeVerifier(createRequest, 1000L, 7L);
                try {
                    challengeVerifier.verifyAnswer(buildAnswer, challengeInfo, keyPair4.getPublic(), keyPair3.getPublic(), 1002L, 9L);
                    return false;
                } catch (IllegalArgumentException e5) {
                    return true;
                }
            case 5:
                SignedOrderSession signedOrderSession5 = new SignedOrderSession(this.firstPair, this.secondPair);
                // An amount that differs by one unit, 801 against 800, has to report "DIFFERENT".
                return signedOrderSession5.decryptOrder(signedOrderSession5.encryptOrder(new Declaration((String) SignatureSelfTest.sampleDestination.destination, "801", "EUR")), 1003L, 7L).equals("DIFFERENT");
            default:
                SignedOrderSession signedOrderSession6 = new SignedOrderSession(this.firstPair, this.secondPair);
                // The same destination and amount with another currency has to report "DIFFERENT"
                // as well.
                return signedOrderSession6.decryptOrder(signedOrderSession6.encryptOrder(new Declaration((String) SignatureSelfTest.sampleDestination.destination, "800", "USD")), 1003L, 7L).equals("DIFFERENT");
        }
    }
}
