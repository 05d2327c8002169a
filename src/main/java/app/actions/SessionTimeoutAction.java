package app.actions;

/**
 * Runs when an attempt times out and finishes that attempt with no result.
 */
public final class SessionTimeoutAction implements Z1.a_2 {
	public final RefreshScheduler nr;
	public final long id;

	public SessionTimeoutAction(RefreshScheduler nativeRefresh, long id) {
		this.nr = nativeRefresh;
		this.id = id;
	}

	@Override
	public final Object a() {
		RefreshScheduler.finishAttempt(nr, id, null);
		return R1.g_2.c;
	}
}
