package voice;

/**
 * The order being resolved right now. Stopping the assistant (or dropping the chat binding)
 * forgets it, so an order still in progress places no call.
 */
public final class VoiceRegistry {
    public static final VoiceRegistry instance = new VoiceRegistry();

    private CommandEvent current;

    private VoiceRegistry() {
    }

    public synchronized void begin(CommandEvent event) {
        current = event;
    }

    public synchronized boolean isCurrent(CommandEvent event) {
        return current == event;
    }

    public synchronized void end(CommandEvent event) {
        if (current == event) current = null;
    }

    public synchronized void reset() {
        current = null;
    }

    /** The assistant was switched off. */
    public void stop() {
        reset();
    }
}
