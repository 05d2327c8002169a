/*
 * Runs one of seven protection checks on the signed order flow, chosen by the selector, with the
 * sender and recipient key pairs acting as issuer and payee. Each case builds a fresh session or
 * challenge with fixed timestamps. A case returns true only when the protection behaves as
 * required: an altered, foreign, reordered or mismatched reply must be refused with
 * IllegalArgumentException, and a reply for another amount or currency must give DIFFERENT.
 * Selector values above 5 all run the currency check.
 */
package app.guard;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import app.challenge.ChallengeInfo;
import model.Declaration;

public final class ProtectionSelfTest implements SelfTest {
    public final int selector;
    public final KeyPair sender;
    public final KeyPair recipient;

    public ProtectionSelfTest(KeyPair sender, KeyPair recipient, int selector) {
        this.selector = selector;
        this.sender = sender;
        this.recipient = recipient;
    }

    @Override // app.guard.SelfTest
    public final boolean run() {
        boolean tamperedAccepted;
        switch (this.selector) {
            // An altered reply must throw and the untouched reply must still give MATCH; if either
            // fails, the test returns false.
            case 0:
                SignedOrderSession signedOrderSession = new SignedOrderSession(this.sender, this.recipient);
                String reply = signedOrderSession.signDeclaration(SignatureSelfTest.sampleDestination);
                boolean passed = true;
                try {
                    // Reaching the next line means the altered reply was accepted, whatever
                    // verifyDeclaration returned.
                    signedOrderSession.verifyDeclaration(SignatureSelfTest.swapDestinationLetter(reply), 1003L, 7L).equals("MATCH");
                    tamperedAccepted = true;
                } catch (IllegalArgumentException e) {
                    tamperedAccepted = false;
                }
                // This second call can proceed because a throwing verifyResponse leaves finished
                // false, so the session is still open for the genuine reply.
                if (tamperedAccepted || !signedOrderSession.verifyDeclaration(reply, 1004L, 7L).equals("MATCH")) {
                    passed = false;
                }
                return passed;
            case 1:
                PrivateKey issuerPrivate = sender.getPrivate();
                PublicKey issuerPublic = sender.getPublic();
                // The declaration is built from a separate commit, not the session's own, and the
                // test passes only if the session refuses it.
                VerificationSession otherCommit = GuardUtils.createCommit(issuerPrivate, issuerPublic, recipient.getPublic(), SignatureSelfTest.sampleDestination, 1800000000000L, 1000L, 7L);
                SignedOrderSession foreignCommitSession = new SignedOrderSession(sender, recipient);
                String otherCode = (String) otherCommit.request.details;
                PublicKey commitIssuerPublic = sender.getPublic();
                PublicKey commitPayeePublic = recipient.getPublic();
                String declare = GuardUtils.buildDeclare(GuardUtils.parseCommit(otherCode, commitIssuerPublic, commitPayeePublic, 1800000000001L), recipient.getPrivate(), recipient.getPublic(), sender.getPublic(), SignatureSelfTest.sampleDestination, 1800000000002L);
                try {
                    foreignCommitSession.verifyDeclaration(declare, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e) {
                    return true;
                }
            case 2:
                SignedOrderSession changedOrderSession = new SignedOrderSession(this.sender, this.recipient);
                String changedOrderReply = changedOrderSession.signDeclaration(SignatureSelfTest.sampleDestination);
                // Any setOrder raises the session counter above 1, which makes verifyDeclaration
                // refuse.
                changedOrderSession.setOrder(new Declaration("OTRO DESTINO", "800", "EUR"));
                try {
                    changedOrderSession.verifyDeclaration(changedOrderReply, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e) {
                    return true;
                }
            case 3:
                SignedOrderSession restoredOrderSession = new SignedOrderSession(this.sender, this.recipient);
                Declaration declaration = SignatureSelfTest.sampleDestination;
                String restoredOrderReply = restoredOrderSession.signDeclaration(declaration);
                restoredOrderSession.setOrder(new Declaration("OTRO DESTINO", "800", "EUR"));
                // After changing the order and putting the original back, the counter stands at 3,
                // so verification must still throw.
                restoredOrderSession.setOrder(declaration);
                try {
                    restoredOrderSession.verifyDeclaration(restoredOrderReply, 1003L, 7L).equals("MATCH");
                    return false;
                } catch (IllegalArgumentException e) {
                    return true;
                }
            case 4:
                ChallengeInfo info = new ChallengeInfo("Persona de prueba", "DESTINO", "800 EUR", "Ensayo");
                PrivateKey requesterPrivate = sender.getPrivate();
                PublicKey requesterPublic = sender.getPublic();
                ChallengeData request = GuardUtils.createRequest(requesterPrivate, requesterPublic, recipient.getPublic(), info, 1800000000000L);
                String answer = GuardUtils.buildAnswer(request, recipient.getPrivate(), recipient.getPublic(), true, 1800000000001L);
                // The verifier gets 1000 and 7, while the answer is checked with 1002 and 9; the
                // test passes only when verifyAnswer throws.
                ChallengeVerifier challengeVerifier = new ChallengeVerifier(request, 1000L, 7L);
                try {
                    challengeVerifier.verifyAnswer(answer, info, recipient.getPublic(), sender.getPublic(), 1002L, 9L);
                    return false;
                } catch (IllegalArgumentException e) {
                    return true;
                }
            case 5:
                SignedOrderSession otherAmountSession = new SignedOrderSession(this.sender, this.recipient);
                // A declaration for amount 801 with the sample destination must give DIFFERENT; an
                // exception here is not caught and escapes run.
                return otherAmountSession.verifyDeclaration(otherAmountSession.signDeclaration(new Declaration(SignatureSelfTest.sampleDestination.destination, "801", "EUR")), 1003L, 7L).equals("DIFFERENT");
            default:
                // The same check as the amount case, but with currency USD.
                SignedOrderSession otherCurrencySession = new SignedOrderSession(this.sender, this.recipient);
                return otherCurrencySession.verifyDeclaration(otherCurrencySession.signDeclaration(new Declaration(SignatureSelfTest.sampleDestination.destination, "800", "USD")), 1003L, 7L).equals("DIFFERENT");
        }
    }
}
