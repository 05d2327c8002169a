package voice;

import android.os.SystemClock;

import com.ixteren.mobile.AbrazoWakeService;

/**
 * What follows a spoken answer of the wake service. Kind 0: the prompt after "Abrazo" opens the
 * call window and listens for the order; kind 1: after the answer to an order, back to waiting.
 */
public final class SpeakCallback {
    public final AbrazoWakeService service;
    public final int kind;
    public final Object event;

    public SpeakCallback(AbrazoWakeService service, int kind, Object event) {
        this.service = service;
        this.kind = kind;
        this.event = event;
    }

    public void done(boolean spoken) {
        Session session = service.getSession();
        if (service.getDestroyed() || session == null) return;
        switch (kind) {
            case 0: {
                WakeEvent wake = (WakeEvent) event;
                // A session reset or rebound to another chat while speaking drops the prompt.
                if (session.state != SessionState.SPEAKING || !session.chatId.equals(wake.turn.chatId)) return;
                if (!spoken) {
                    service.resetSession();
                } else {
                    long now = SystemClock.elapsedRealtime();
                    session.state = SessionState.PASSIVE;
                    session.callExpiresAt = now + Session.CALL_WINDOW_MS;
                    session.matcher.lastMatchAt = now;
                }
                service.startListening();
                return;
            }
            default:
                session.reset();
                service.startListening();
                return;
        }
    }
}
