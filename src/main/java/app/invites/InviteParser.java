package app.invites;

import app.actions.IncomingCallSpec;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads an incoming-call invite from the fields of a push or of the page (callId, conversationId,
 * callerName, callerAvatar, type). Without a well-formed call id there is no call.
 */
public final class InviteParser {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    private InviteParser() {
    }

    public static IncomingCallSpec parse(Map<String, String> data) {
        if (data == null) {
            return null;
        }
        String id = field(data, "callId");
        if (!ID.matcher(id).matches()) {
            return null;
        }
        String caller = field(data, "callerName").trim();
        // The caller name is kept as sent (also when empty): the notification decides what an
        // unnamed caller gets.
        return new IncomingCallSpec(id, field(data, "conversationId"), caller, "video".equals(field(data, "type")), field(data, "callerAvatar"));
    }

    private static String field(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
