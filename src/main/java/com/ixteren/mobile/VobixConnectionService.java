package com.ixteren.mobile;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import app.actions.CallEntry;
import app.actions.CallManager;
import app.actions.VobixCallConnection;

/**
 * Self-managed Telecom side of an incoming call registered by CallManager.addIncomingCall: the
 * extra "example_call_id" names the entry in CallManager.calls that the new connection serves.
 */
public final class VobixConnectionService extends ConnectionService {

    @Override
    public final Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        String callId = extras != null ? extras.getString("example_call_id") : null;
        synchronized (CallManager.INSTANCE) {
            CallEntry entry = callId != null ? CallManager.calls.get(callId) : null;
            // An unknown id, or a call whose ring time is over, gets no connection.
            if (entry == null || entry.expires <= System.currentTimeMillis()) {
                return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
            }
            VobixCallConnection connection = new VobixCallConnection(entry, this, callId);
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
            connection.setAudioModeIsVoip(true);
            connection.setCallerDisplayName(entry.call.caller, TelecomManager.PRESENTATION_ALLOWED);
            connection.setVideoState(entry.call.video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
            connection.setRinging();
            entry.connection = connection;
            return connection;
        }
    }

    @Override
    public final void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        Bundle extras = request.getExtras();
        String callId = extras != null ? extras.getString("example_call_id") : null;
        // Telecom refused the call (for example during an emergency call): the entry goes, the
        // notification and in-app chime stay as they are.
        if (callId != null) {
            CallManager.INSTANCE.disconnect(callId, DisconnectCause.ERROR);
        }
    }
}
