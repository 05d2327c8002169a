package voice;

/** "Abrazo" was heard: the prompt is spoken next. */
public final class WakeEvent {
    public final Turn turn;

    public WakeEvent(Turn turn) {
        this.turn = turn;
    }
}
