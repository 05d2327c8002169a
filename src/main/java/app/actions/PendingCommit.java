package app.actions;

import com.ixteren.mobile.IncomingCallActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The answer and decline buttons of the incoming call screen: the chosen action ("accept" or
 * "reject") is handed on to the app window.
 */
public final class PendingCommit implements Function1<String, Unit> {
    public final IncomingCallActivity activity;

    public PendingCommit(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Unit invoke(String action) {
        this.activity.forwardCallAction(action);
        return Unit.INSTANCE;
    }
}
