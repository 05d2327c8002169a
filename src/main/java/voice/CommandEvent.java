package voice;

import org.json.JSONObject;

/** An order heard after "Abrazo", as Matcher.match gives it ("action", "name", "video"). */
public final class CommandEvent {
    public final Turn turn;
    public final JSONObject command;

    public CommandEvent(Turn turn, JSONObject command) {
        this.turn = turn;
        this.command = command;
    }
}
