/*
 * Receives the outcome of one endpoint change request for a CallEntry. Success and error are
 * handled alike under the CallManager.INSTANCE lock: pendingEndpoint is cleared only when it still
 * names this request, so a newer request made meanwhile stays pending.
 */
package app.actions;

import android.os.OutcomeReceiver;

import kotlin.jvm.internal.Intrinsics;

public final class EndpointRequestCallback implements OutcomeReceiver {
	public final CallEntry entry;
	public final String endpointId;

	public EndpointRequestCallback(CallEntry entry, String endpointId) {
		this.entry = entry;
		this.endpointId = endpointId;
	}

	@Override
	public final void onError(Throwable error) {
		synchronized (CallManager.INSTANCE) {
			// Clear the pending request only if it is still this one.
			if (Intrinsics.areEqual(this.entry.pendingEndpoint, this.endpointId)) {
				this.entry.pendingEndpoint = null;
			}
		}
	}

	@Override
	public final void onResult(Object result) {
		synchronized (CallManager.INSTANCE) {
			if (Intrinsics.areEqual(this.entry.pendingEndpoint, this.endpointId)) {
				this.entry.pendingEndpoint = null;
			}
		}
	}
}
