package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs when the token request fails and finishes that attempt with no result.
 */
public final class SessionTimeoutAction implements Function0<Object> {
	public final RefreshScheduler scheduler;
	public final long id;

	public SessionTimeoutAction(RefreshScheduler scheduler, long id) {
		this.scheduler = scheduler;
		this.id = id;
	}

	@Override
	public final Object invoke() {
		RefreshScheduler.finishAttempt(scheduler, id, null);
		return Unit.INSTANCE;
	}
}
