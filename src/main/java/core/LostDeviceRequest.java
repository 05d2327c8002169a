package core;

import org.json.JSONObject;

/** An active "find my phone" request: its id, the token for its uploads and its expiry. */
public final class LostDeviceRequest {
    public final String id;
    public final String token;
    public final long expiresAt;

    public LostDeviceRequest(String id, String token, long expiresAt) {
        this.id = id;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public final JSONObject toJson() throws org.json.JSONException {
        return new JSONObject().put("id", id).put("token", token).put("expiresAt", expiresAt);
    }
}
