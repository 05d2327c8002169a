package app.actions;

import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;

import com.ixteren.mobile.VobixConnectionService;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Telecom connection for one call. The endpoint and audio callbacks act only while
 * CallManager.calls still maps callId to this same CallEntry, so late events for a replaced or
 * removed call are ignored.
 */
public final class VobixCallConnection extends Connection {
    public final VobixConnectionService service;
    public final String callId;
    public final CallEntry call;

    public VobixCallConnection(CallEntry call, VobixConnectionService service, String callId) {
        this.service = service;
        this.callId = callId;
        this.call = call;
    }

    @Override
    public final void onAbort() {
        onDisconnect();
    }

    @Override
    public final void onAnswer() {
        CallManager callManager = CallManager.INSTANCE;
        VobixConnectionService vobixConnectionService = this.service;
        String str = this.callId;
        // The check runs under the CallManager lock. A missing entry, or one already answered, is
        // left alone, so a repeated answer does not relaunch the call activity.
        synchronized (callManager) {
            CallEntry callEntry = (CallEntry) CallManager.calls.get(str);
            if (callEntry != null) {
                if (callEntry.answered) {
                    return;
                }
                callManager.setCallActive(str);
                callManager.launchCallActivity(callEntry, vobixConnectionService, "accept");
            }
        }
    }

    @Override
    public final void onAnswer(int i) {
        onAnswer();
    }

    @Override
    public final void onAvailableCallEndpointsChanged(List<CallEndpoint> list) {
        Intrinsics.checkNotNullParameter(list, "availableEndpoints");
        CallManager callManager = CallManager.INSTANCE;
        String str = this.callId;
        CallEntry callEntry = this.call;
        synchronized (callManager) {
            if (CallManager.calls.get(str) == callEntry) {
                callEntry.endpoints = new ArrayList<CallEndpoint>(list);
                CallManager.updateAudioRoute(callEntry);
            }
        }
    }

    @Override
    public final void onCallAudioStateChanged(CallAudioState callAudioState) {
        Intrinsics.checkNotNullParameter(callAudioState, "state");
        CallManager callManager = CallManager.INSTANCE;
        String str = this.callId;
        CallEntry callEntry = this.call;
        synchronized (callManager) {
            if (CallManager.calls.get(str) == callEntry) {
                callEntry.supportedRoutes = callAudioState.getSupportedRouteMask();
                int route = callAudioState.getRoute();
                // CallAudioState routes: 1 earpiece, 2 Bluetooth and 4 wired headset both map to
                // "headset", 8 speaker, and anything else is "unknown".
                callEntry.actualRoute = route != 1 ? (route == 2 || route == 4) ? "headset" : route != 8 ? "unknown" : "speaker" : "earpiece";
            }
        }
    }

    @Override
    public final void onCallEndpointChanged(CallEndpoint callEndpoint) {
        Intrinsics.checkNotNullParameter(callEndpoint, "callEndpoint");
        CallManager callManager = CallManager.INSTANCE;
        String str = this.callId;
        CallEntry callEntry = this.call;
        synchronized (callManager) {
            if (CallManager.calls.get(str) == callEntry) {
                String str2 = "unknown";
                int endpointType = callEndpoint.getEndpointType();
                // CallEndpoint types: 1 earpiece, 2 Bluetooth, 3 wired headset, 4 speaker, and 5
                // streaming. Bluetooth, wired and streaming all map to "headset".
                if (endpointType != 1) {
                    if (endpointType != 2 && endpointType != 3) {
                        if (endpointType == 4) {
                            str2 = "speaker";
                        } else if (endpointType == 5) {
                            str2 = "headset";
                        }
                    } else {
                        str2 = "headset";
                    }
                } else {
                    str2 = "earpiece";
                }
                callEntry.actualRoute = str2;
                // pendingEndpoint is cleared only when the endpoint that became active is the one
                // requested. Other changes keep it.
                if (Intrinsics.areEqual(callEntry.pendingEndpoint, callEndpoint.getIdentifier().toString())) {
                    callEntry.pendingEndpoint = null;
                }
            }
        }
    }

    @Override
    public final void onDisconnect() {
        CallManager callManager = CallManager.INSTANCE;
        // An answered call sends "end", otherwise "reject". onAbort also goes through here.
        CallManager.sendCallAction(this.service, this.callId, this.call.answered ? "end" : "reject");
    }

    @Override
    public final void onReject() {
        CallManager callManager = CallManager.INSTANCE;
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
