/*
 * Relays the telephony framework's events for one call into the shared CallManager registry and
 * the service. Answer, disconnect, abort and reject become call actions or an activity launch, and
 * silencing goes to CallNotifier. Audio route and endpoint changes are written into the call's
 * CallEntry. Updates to shared state run while holding the CallManager instance's lock. Route
 * updates apply only while the registry still maps callId to this connection's own entry, so a
 * connection left from an earlier call with the same id cannot overwrite the newer call.
 */
package app.actions;

import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;

import com.ixteren.mobile.VobixConnectionService;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VobixCallConnection extends Connection {
    public final VobixConnectionService service;
    public final String callId;
    /**
     * The entry this connection was created for. It is compared by identity with the registry's
     * current entry before any route state is written.
     */
    public final CallEntry call;

    public VobixCallConnection(CallEntry call, VobixConnectionService service, String callId) {
        this.service = service;
        this.callId = callId;
        this.call = call;
    }

    @Override
    public final void onAbort() {
        // An abort ends the call like a disconnect, so it sends "end" or "reject" depending on
        // whether the call was answered.
        onDisconnect();
    }

    @Override
    public final void onAnswer() {
        CallManager callManager = CallManager.INSTANCE;
        synchronized (callManager) {
            CallEntry callEntry = CallManager.calls.get(callId);
            if (callEntry != null) {
                // A second answer for an entry already marked answered does nothing, and an
                // unknown callId is ignored.
                if (callEntry.answered) {
                    return;
                }
                callManager.setCallActive(callId);
                callManager.launchCallActivity(callEntry, service, "accept");
            }
        }
    }

    @Override
    public final void onAnswer(int videoState) {
        onAnswer();
    }

    @Override
    public final void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        Intrinsics.checkNotNullParameter(availableEndpoints, "availableEndpoints");
        CallManager callManager = CallManager.INSTANCE;
        synchronized (callManager) {
            if (CallManager.calls.get(callId) == call) {
                // The list is copied, so later changes by the caller do not alter the stored
                // endpoints.
                call.endpoints = new ArrayList<CallEndpoint>(availableEndpoints);
                CallManager.updateAudioRoute(call);
            }
        }
    }

    @Override
    public final void onCallAudioStateChanged(CallAudioState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        CallManager callManager = CallManager.INSTANCE;
        synchronized (callManager) {
            if (CallManager.calls.get(callId) == call) {
                call.supportedRoutes = state.getSupportedRouteMask();
                int route = state.getRoute();
                // Bluetooth and a wired headset both map to "headset", and anything unlisted is
                // "unknown".
                call.actualRoute = route != CallAudioState.ROUTE_EARPIECE ? (route == CallAudioState.ROUTE_BLUETOOTH || route == CallAudioState.ROUTE_WIRED_HEADSET) ? "headset" : route != CallAudioState.ROUTE_SPEAKER ? "unknown" : "speaker" : "earpiece";
            }
        }
    }

    @Override
    public final void onCallEndpointChanged(CallEndpoint callEndpoint) {
        Intrinsics.checkNotNullParameter(callEndpoint, "callEndpoint");
        CallManager callManager = CallManager.INSTANCE;
        synchronized (callManager) {
            if (CallManager.calls.get(callId) == call) {
                String route = "unknown";
                int endpointType = callEndpoint.getEndpointType();
                // Bluetooth, wired and streaming all map to "headset".
                if (endpointType != CallEndpoint.TYPE_EARPIECE) {
                    if (endpointType != CallEndpoint.TYPE_BLUETOOTH && endpointType != CallEndpoint.TYPE_WIRED_HEADSET) {
                        if (endpointType == CallEndpoint.TYPE_SPEAKER) {
                            route = "speaker";
                        } else if (endpointType == CallEndpoint.TYPE_STREAMING) {
                            route = "headset";
                        }
                    } else {
                        route = "headset";
                    }
                } else {
                    route = "earpiece";
                }
                call.actualRoute = route;
                // A requested switch to a specific endpoint counts as done once the framework
                // reports that endpoint, so its identifier is then cleared from pendingEndpoint.
                if (Intrinsics.areEqual(call.pendingEndpoint, callEndpoint.getIdentifier().toString())) {
                    call.pendingEndpoint = null;
                }
            }
        }
    }

    @Override
    public final void onDisconnect() {
        // Before the call is answered, disconnecting declines it, so "reject" is sent; after
        // answering, "end" is sent.
        CallManager.sendCallAction(this.service, this.callId, this.call.answered ? "end" : "reject");
    }

    @Override
    public final void onReject() {
        CallManager.sendCallAction(this.service, this.callId, "reject");
    }

    @Override
    public final void onShowIncomingCallUi() {
    }

    @Override
    public final void onSilence() {
        CallNotifier.instance.silenceCall(this.service, this.callId);
    }
}
