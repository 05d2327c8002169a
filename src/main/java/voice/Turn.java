package voice;

/** One exchange of a session: its number and the chat it belongs to. */
public final class Turn {
    public final int id;
    public final String chatId;

    public Turn(int id, String chatId) {
        this.id = id;
        this.chatId = chatId;
    }
}
