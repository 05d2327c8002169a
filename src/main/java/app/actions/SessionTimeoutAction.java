package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs when the token request fails and finishes that attempt with no result.
 */
public final class SessionTimeoutAction implements Function0<Object> {
	public final RefreshScheduler nr;
	public final long id;

	public SessionTimeoutAction(RefreshScheduler nativeRefresh, long id) {
		this.nr = nativeRefresh;
		this.id = id;
	}

	@Override
	public final Object invoke() {
		RefreshScheduler.finishAttempt(nr, id, null);
		return Unit.INSTANCE;
	}
}
