package app.actions;

import android.telecom.CallEndpoint;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * equals and hashCode include mutable fields such as answered and actualRoute, so an entry's hash
 * changes as the call progresses.
 */
public final class CallEntry {
	public final IncomingCallSpec call;
	public final long expires;
	public boolean answered;
	public VobixCallConnection connection;
	public Boolean requestedSpeaker;
	public String actualRoute;
	public int supportedRoutes;
	public List<CallEndpoint> endpoints;
	public String pendingEndpoint;

	/**
	 * A new entry starts unanswered, with no connection, route "unknown", no supported routes and
	 * no pending endpoint request.
	 */
	public CallEntry(IncomingCallSpec ev, long expires) {
		List<CallEndpoint> endpoints = Collections.emptyList();
		this.call = ev;
		this.expires = expires;
		this.answered = false;
		this.connection = null;
		this.requestedSpeaker = null;
		this.actualRoute = "unknown";
		this.supportedRoutes = 0;
		this.endpoints = endpoints;
		this.pendingEndpoint = null;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CallEntry)) {
			return false;
		}
		CallEntry callEntry = (CallEntry) obj;
		IncomingCallSpec call = callEntry.call;
		return this.call.equals(call) && this.expires == callEntry.expires && this.answered == callEntry.answered && Intrinsics.areEqual(this.connection, callEntry.connection) && Intrinsics.areEqual(this.requestedSpeaker, callEntry.requestedSpeaker) && this.actualRoute.equals(callEntry.actualRoute) && this.supportedRoutes == callEntry.supportedRoutes && this.endpoints.equals(callEntry.endpoints) && Intrinsics.areEqual(this.pendingEndpoint, callEntry.pendingEndpoint);
	}

	@Override
	public final int hashCode() {
		// Combines the fields in the same order as equals, using 31 as the multiplier and 0 for
		// null fields.
		int base = ((this.call.hashCode() * 31) + Long.hashCode(this.expires)) * 31;
		int answeredHash = Boolean.hashCode(this.answered);
		VobixCallConnection vobixCallConnection = this.connection;
		Boolean bool = this.requestedSpeaker;
		int withConnection = (((base + answeredHash) * 31) + (vobixCallConnection == null ? 0 : vobixCallConnection.hashCode())) * 31;
		int withSpeaker = (bool != null ? bool.hashCode() : 0) + withConnection;
		String pending = this.pendingEndpoint;
		return (((((((withSpeaker * 31) + this.actualRoute.hashCode()) * 31) + Integer.hashCode(this.supportedRoutes)) * 31) + this.endpoints.hashCode()) * 31) + (pending != null ? pending.hashCode() : 0);
	}

	@Override
	public final String toString() {
		return "Entry(call=" + this.call + ", expires=" + this.expires + ", answered=" + this.answered + ", connection=" + this.connection + ", requestedSpeaker=" + this.requestedSpeaker + ", actualRoute=" + this.actualRoute + ", supportedRoutes=" + this.supportedRoutes + ", endpoints=" + this.endpoints + ", pendingEndpoint=" + this.pendingEndpoint + ')';
	}
}
