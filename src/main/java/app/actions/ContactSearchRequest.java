package app.actions;

/**
 * One contacts search asked by the page: its request id, the page it came from and the session
 * it was asked in.
 */
public final class ContactSearchRequest {
    public final String requestId;
    public final String pageUrl;
    public final String token;

    public ContactSearchRequest(String requestId, String pageUrl, String token) {
        this.requestId = requestId;
        this.pageUrl = pageUrl;
        this.token = token;
    }
}
