package voice;

/** Where the wake session stands: waiting for "Abrazo", speaking, resolving an order, or off. */
public enum SessionState {
    PASSIVE,
    SPEAKING,
    RESOLVING,
    STOPPED
}
