package app.guard;

/** Two strings kept together, such as a blocked-list tag and its visible number. */
public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
