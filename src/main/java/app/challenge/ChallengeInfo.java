/*
 * Holds the four text fields of a trusted-contact request and renders them as Spanish labelled
 * lines, one field per line; GuardUtils.createRequest writes these fields into its signed payload
 * in the same order.
 */
package app.challenge;

/**
 * The four fields of a trusted-contact request (EG1): who asks, destination, amount and reason.
 */
public final class ChallengeInfo {
    public final String requester;
    public final String destination;
    public final String amount;
    public final String reason;

    public ChallengeInfo(String requester, String destination, String amount, String reason) {
        this.requester = requester;
        this.destination = destination;
        this.amount = amount;
        this.reason = reason;
    }

    /**
     * Short labels; describe below gives longer labels for the same four fields in the same order.
     */
    public final String summary() {
        return "Quién lo pide: " + requester + "\nDestino: " + destination + "\nImporte: " + amount + "\nMotivo: " + reason;
    }

    public final String describe() {
        return "Persona que lo pide: " + requester + "\nDestino exacto: " + destination + "\nImporte y moneda: " + amount
                + "\nMotivo: " + reason;
    }
}
