package voice;

/**
 * The wake listener's conversation state for one chat. After "Abrazo" and the prompt, a call
 * window is open until callExpiresAt, in which the order is expected.
 */
public final class Session {
    /** How long the order may take after the prompt. */
    public static final long CALL_WINDOW_MS = 15_000L;

    public final Matcher matcher;
    public String chatId = "";
    public SessionState state = SessionState.STOPPED;
    public long callExpiresAt;
    public int turnCounter;

    public Session(Matcher matcher) {
        this.matcher = matcher;
    }

    /** Back to waiting for "Abrazo" (or off with no chat), closing any call window. */
    public void reset() {
        callExpiresAt = 0L;
        matcher.lastMatchAt = 0L;
        state = chatId.isEmpty() ? SessionState.STOPPED : SessionState.PASSIVE;
    }

    public boolean inCall() {
        return callExpiresAt != 0L;
    }
}
