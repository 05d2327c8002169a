/*
 * Throttles token refresh attempts and tracks their outcome in state: "pending", "ready", "retry"
 * or "unavailable". refresh checks availability, enforces a minimum gap since the last attempt,
 * numbers a new attempt and asks the requester for a token. The callbacks carry that number back
 * to finishAttempt, which stores a non-blank result as "ready" and otherwise sets "retry".
 */
package app.actions;

public final class RefreshScheduler {
	public boolean inFlight;
	public long id;
	public Long lastAttemptTime;
	public final KeystoreSupplier availabilityCheck;
	public final ContextFunction store;
	public volatile String state;
	public final ChimeSupplier clock;
	public final ServiceAdapter requester;

	public RefreshScheduler(ChimeSupplier clock, KeystoreSupplier availabilityCheck, ServiceAdapter requester, ContextFunction store) {
		this.clock = clock;
		this.availabilityCheck = availabilityCheck;
		this.requester = requester;
		this.store = store;
		this.state = "pending";
	}

	// Results of attempts that have since been superseded are ignored.
	public static final void finishAttempt(RefreshScheduler scheduler, long attempt, String result) {
		synchronized (scheduler) {
			if (attempt == scheduler.id) {
				scheduler.inFlight = false;
				if (result == null || kotlin.text.StringsKt.isBlank(result)) {
					scheduler.state = "retry";
				} else {
					scheduler.store.invoke(result);
					scheduler.state = "ready";
				}
			}
		}
	}

	public final synchronized void refresh() {
		long minInterval = 30000;
		if (!((Boolean) this.availabilityCheck.invoke()).booleanValue()) {
			// Bumping id here makes finishAttempt ignore any attempt still running.
			this.id++;
			this.inFlight = false;
			this.state = "unavailable";
			return;
		}
		// The first call has no earlier attempt and is never throttled.
		Number lastAttempt = this.lastAttemptTime;
		Long elapsedTime = lastAttempt != null ? Long.valueOf(((Number) this.clock.invoke()).longValue() - lastAttempt.longValue()) : null;
		if (elapsedTime != null) {
			long elapsed = elapsedTime.longValue();
			// Wait longer while an attempt is running or after a success.
			if (this.inFlight) {
				minInterval = 30000;
			} else {
				// The gap is 30 s while an attempt runs, 300 s after a success and otherwise 1 s.
				// For example, with the last attempt at 100,000, now at 100,500 and state retry,
				// 500 < 1000, so it returns.
				minInterval = this.state.equals("ready") ? 300000 : 1000;
			}
			if (elapsed < minInterval) {
				return;
			}
		}
		this.lastAttemptTime = (Long) this.clock.invoke();
		this.inFlight = true;
		this.state = "pending";
		// Numbering the attempt lets late callbacks from earlier attempts be ignored.
		long attempt = this.id + 1;
		this.id = attempt;
		// A RuntimeException thrown at once by fetchToken ends the attempt immediately as a retry.
		try {
			this.requester.fetchToken(new CallIdCallback(this, attempt), new SessionTimeoutAction(this, attempt));
		} catch (RuntimeException e) {
			finishAttempt(this, attempt, null);
		}
	}
}
