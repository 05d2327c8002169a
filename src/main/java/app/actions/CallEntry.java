/*
 * Holds one incoming call's state: the invite and its expiry are fixed at construction, while
 * answered, connection, requestedSpeaker, actualRoute, supportedRoutes, endpoints and
 * pendingEndpoint are public mutable fields changed by other code. equals, hashCode and toString
 * cover all nine fields, so two entries are equal only when every field matches.
 */
package app.actions;

import android.telecom.CallEndpoint;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CallEntry {
	public final IncomingCallSpec call;
	public final long expires;
	public boolean answered;
	public VobixCallConnection connection;
	public Boolean requestedSpeaker;
	/**
	 * Starts as "unknown", never null, so equals and hashCode call its methods directly.
	 */
	public String actualRoute;
	public int supportedRoutes;
	/**
	 * Starts as an immutable empty list rather than null.
	 */
	public List<CallEndpoint> endpoints;
	/**
	 * EndpointRequestCallback clears this under the CallManager.INSTANCE lock when the request
	 * that names it finishes.
	 */
	public String pendingEndpoint;

	public CallEntry(IncomingCallSpec call, long expires) {
		this.call = call;
		this.expires = expires;
		this.answered = false;
		this.connection = null;
		this.requestedSpeaker = null;
		this.actualRoute = "unknown";
		this.supportedRoutes = 0;
		this.endpoints = Collections.emptyList();
		this.pendingEndpoint = null;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CallEntry)) {
			return false;
		}
		CallEntry entry = (CallEntry) other;
		// Nullable fields go through areEqual, which treats two nulls as equal; call, actualRoute
		// and endpoints are dereferenced directly.
		return this.call.equals(entry.call) && this.expires == entry.expires && this.answered == entry.answered && Intrinsics.areEqual(this.connection, entry.connection) && Intrinsics.areEqual(this.requestedSpeaker, entry.requestedSpeaker) && this.actualRoute.equals(entry.actualRoute) && this.supportedRoutes == entry.supportedRoutes && this.endpoints.equals(entry.endpoints) && Intrinsics.areEqual(this.pendingEndpoint, entry.pendingEndpoint);
	}

	@Override
	public final int hashCode() {
		int base = ((this.call.hashCode() * 31) + Long.hashCode(this.expires)) * 31;
		int answeredHash = Boolean.hashCode(this.answered);
		VobixCallConnection connection = this.connection;
		Boolean speaker = this.requestedSpeaker;
		int withConnection = (((base + answeredHash) * 31) + (connection == null ? 0 : connection.hashCode())) * 31;
		int withSpeaker = (speaker != null ? speaker.hashCode() : 0) + withConnection;
		String pending = this.pendingEndpoint;
		return (((((((withSpeaker * 31) + this.actualRoute.hashCode()) * 31) + Integer.hashCode(this.supportedRoutes)) * 31) + this.endpoints.hashCode()) * 31) + (pending != null ? pending.hashCode() : 0);
	}

	@Override
	public final String toString() {
		return "Entry(call=" + this.call + ", expires=" + this.expires + ", answered=" + this.answered + ", connection=" + this.connection + ", requestedSpeaker=" + this.requestedSpeaker + ", actualRoute=" + this.actualRoute + ", supportedRoutes=" + this.supportedRoutes + ", endpoints=" + this.endpoints + ", pendingEndpoint=" + this.pendingEndpoint + ')';
	}
}
