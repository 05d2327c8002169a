package app.challenge;

/**
 * The four fields of a trusted-contact request (EG1): who asks, destination, amount and reason.
 */
public final class ChallengeInfo {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public ChallengeInfo(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public final String summary() {
        return "Quién lo pide: " + first + "\nDestino: " + second + "\nImporte: " + third + "\nMotivo: " + fourth;
    }

    public final String describe() {
        return "Persona que lo pide: " + first + "\nDestino exacto: " + second + "\nImporte y moneda: " + third
                + "\nMotivo: " + fourth;
    }
}
