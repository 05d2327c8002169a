package model;

/**
 * One phone's own version of a money request (EG2): destination, amount and currency, already
 * checked and normalized by the form that built it.
 */
public final class Declaration {
    public final String destination;
    public final String amount;
    public final String currency;

    public Declaration(String destination, String amount, String currency) {
        this.destination = destination;
        this.amount = amount;
        this.currency = currency;
    }

    public final boolean sameAs(Declaration other) {
        return other != null && destination.equals(other.destination) && amount.equals(other.amount)
                && currency.equals(other.currency);
    }

    public final String describe() {
        return "Destino: " + destination + "\nImporte: " + amount + " " + currency;
    }

    public final String summary() {
        return "Destino: " + destination + "\nImporte: " + amount + "\nMoneda: " + currency;
    }
}
