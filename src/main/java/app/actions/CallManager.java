/*
 * Keeps the app's self-managed Telecom calls in a map keyed by call id, and drives their lifecycle
 * and audio routing. addIncomingCall registers the phone account, stores a CallEntry, asks Telecom
 * for the incoming call and posts a deferred task for the deadline. setCallActive then marks the
 * entry answered, and disconnect removes it and ends its Connection. The map is guarded by the
 * INSTANCE monitor, which the synchronized methods and sendCallAction share. Methods that need the
 * active call keep the last answered entry in insertion order, and updateAudioRoute turns that
 * entry's stored speaker request into an endpoint or route change.
 */
package app.actions;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.ixteren.mobile.LockedCallActivity;
import com.ixteren.mobile.MainActivity;
import com.ixteren.mobile.VobixConnectionService;

import app.task.DeferredTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class CallManager implements AudioPlatform {
    /**
     * sendCallAction locks on this instance, which is the same monitor the synchronized instance
     * methods use, so all of them see the map one at a time.
     */
    public static final CallManager INSTANCE = new CallManager();
    /**
     * Bound to the main looper; addIncomingCall posts the deadline task here.
     */
    public static final Handler mainHandler;

    /**
     * Insertion order matters: the loops that keep the last answered entry pick the most recently
     * added answered call.
     */
    public static final LinkedHashMap<String, CallEntry> calls;

    static {
        calls = new LinkedHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing for an unknown id. A reject opens the call screen, and other actions go out as
     * a broadcast limited to this package. Either way the call is then ended with DisconnectCause
     * REJECTED or LOCAL.
     */
    public static final void sendCallAction(VobixConnectionService service, String callId, String callAction) {
        synchronized (INSTANCE) {
            CallEntry callEntry = calls.get(callId);
            if (callEntry != null) {
                if (callAction.equals("reject")) {
                    CallManager.INSTANCE.launchCallActivity(callEntry, service, callAction);
                } else {
                    service.sendBroadcast(new Intent("com.exampletalk.mobile.SYSTEM_CALL_ACTION").setPackage(service.getPackageName()).putExtra("call_id", callId).putExtra("call_action", callAction));
                }
                // The disconnect comes after the launch or broadcast because launchCallActivity
                // still reads the entry from the map.
                INSTANCE.disconnect(callId, callAction.equals("reject") ? DisconnectCause.REJECTED : DisconnectCause.LOCAL);
            }
        }
    }

    /**
     * Returns false only when a RuntimeException is thrown. Every no-op case returns true: no
     * speaker request, no connection, a call not yet answered, no matching endpoint, a target that
     * is already current, or a target that is already pending.
     */
    public static boolean updateAudioRoute(final CallEntry call) {
        Boolean requestedSpeaker = call.requestedSpeaker;
        if (requestedSpeaker == null) {
            return true;
        }
        final boolean speaker = requestedSpeaker.booleanValue();
        Connection connection = call.connection;
        // Before the call is answered, the request is not applied, and requestedSpeaker stays set
        // on the entry.
        if (connection == null || !call.answered) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Endpoint types in order of preference; the first one the call offers wins.
                List<? extends Integer> preferredTypes = speaker ? Collections.singletonList(CallEndpoint.TYPE_SPEAKER)
                        : Arrays.asList(CallEndpoint.TYPE_BLUETOOTH, CallEndpoint.TYPE_WIRED_HEADSET, CallEndpoint.TYPE_STREAMING, CallEndpoint.TYPE_EARPIECE);
                Iterator types = preferredTypes.iterator();
                CallEndpoint endpoint = null;
                // Preference order wins over the order the call offers endpoints. For example,
                // with speaker off and offered endpoints [earpiece, bluetooth], bluetooth is tried
                // first in the outer loop and is found, so earpiece is never chosen.
                while (true) {
                    if (!types.hasNext()) {
                        break;
                    }
                    final int type = ((Number) types.next()).intValue();
                    Iterator<CallEndpoint> offered = call.endpoints.iterator();
                    while (true) {
                        if (!offered.hasNext()) {
                            endpoint = null;
                            break;
                        }
                        CallEndpoint next = offered.next();
                        if (next.getEndpointType() == type) {
                            endpoint = next;
                            break;
                        }
                    }
                    if (endpoint != null) {
                        break;
                    }
                }
                if (endpoint == null) {
                    return true;
                }
                CallEndpoint currentCallEndpoint = connection.getCurrentCallEndpoint();
                // If the chosen endpoint is already the current one, no request is made.
                if (Intrinsics.areEqual(currentCallEndpoint != null ? currentCallEndpoint.getIdentifier() : null, endpoint.getIdentifier())) {
                    return true;
                }
                final String identifierString = endpoint.getIdentifier().toString();
                Intrinsics.checkNotNullExpressionValue(identifierString, "toString(...)");
                // While pendingEndpoint holds this identifier, repeated calls for the same target
                // send no second request.
                if (Intrinsics.areEqual(call.pendingEndpoint, identifierString)) {
                    return true;
                }
                call.pendingEndpoint = identifierString;
                // The result is delivered to EndpointRequestCallback along with the entry and the
                // target identifier.
                connection.requestCallEndpointChange(endpoint, new DispatchExecutor(0), new EndpointRequestCallback(call, identifierString));
                return true;
            }
            // Older platforms: pick the first preferred route that the connection supports.
            List<? extends Integer> candidates = speaker ? Collections.singletonList(CallAudioState.ROUTE_SPEAKER)
                    : Arrays.asList(CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_EARPIECE);
            Iterator<? extends Integer> routes = candidates.iterator();
            Integer preferred = null;
            while (true) {
                if (!routes.hasNext()) {
                    preferred = null;
                    break;
                }
                Integer route = routes.next();
                // supportedRoutes is a bit mask. For example, with speaker off and earpiece plus
                // bluetooth set, bluetooth matches first and is requested.
                if ((call.supportedRoutes & route.intValue()) != 0) {
                    preferred = route;
                    break;
                }
            }
            // If no preferred route is supported, speaker or earpiece is requested anyway.
            connection.setAudioRoute(preferred != null ? preferred.intValue() : speaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
            return true;
        } catch (RuntimeException e) {
            // Clearing the pending target lets a later call try the same endpoint again.
            call.pendingEndpoint = null;
            return false;
        }
    }

    /**
     * The entry is marked answered even when it has no connection yet, which makes it eligible for
     * getActiveCallRoute, hasAlternateEndpoint and setSpeakerEnabled.
     */
    public final synchronized void setCallActive(String callId) {
        CallEntry callEntry = calls.get(callId);
        if (callEntry != null) {
            callEntry.answered = true;
            Connection connection = callEntry.connection;
            if (connection != null) {
                connection.setActive();
            }
        }
    }

    /**
     * Returns null when no entry is answered, or when the last answered entry has no actualRoute.
     */
    public final synchronized String getActiveCallRoute() {
        CallEntry activeCall = null;
        for (CallEntry entry : calls.values()) {
            if (entry.answered) {
                activeCall = entry;
            }
        }
        return activeCall != null ? activeCall.actualRoute : null;
    }

    /**
     * Answered calls are left alone. An unanswered one ends as MISSED.
     */
    public final synchronized void disconnectIfInactive(String callId) {
        CallEntry callEntry = calls.get(callId);
        if (callEntry != null && !callEntry.answered) {
            disconnect(callId, DisconnectCause.MISSED);
        }
    }

    /**
     * Removing the entry first means a second disconnect for the same id finds nothing and does
     * nothing. The cause is reported through setDisconnected before the connection is destroyed.
     */
    public final synchronized void disconnect(String id, int cause) {
        Intrinsics.checkNotNullParameter(id, "id");
        CallEntry call = calls.remove(id);
        if (call != null) {
            Connection connection = call.connection;
            if (connection != null) {
                connection.setDisconnected(new DisconnectCause(cause));
                connection.destroy();
            }
        }
    }

    public final synchronized void disconnectAll() {
        // The keys are copied first because disconnect removes from the map, and iterating the
        // live key set while removing would fail.
        Iterator it = new ArrayList<String>(calls.keySet()).iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Locking the same monitor again is allowed because Java monitors are reentrant.
            CallManager.INSTANCE.disconnect(key, DisconnectCause.REMOTE);
        }
    }

    /**
     * Before API 34, the supported routes are checked for Bluetooth or wired headset. From 34 on,
     * the check is for Bluetooth, wired headset or streaming endpoints.
     */
    public final synchronized boolean hasAlternateEndpoint() {
        CallEntry activeCall = null;
        for (CallEntry entry : calls.values()) {
            if (entry.answered) {
                activeCall = entry;
            }
        }

        if (activeCall == null) return false;
        // Below API 34, only the route bit mask is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return (activeCall.supportedRoutes & (CallAudioState.ROUTE_BLUETOOTH | CallAudioState.ROUTE_WIRED_HEADSET)) != 0;
        if (activeCall.endpoints.isEmpty()) return false;
        // Returns at the first offered endpoint of an external type, so an earpiece or speaker
        // entry never makes this true on its own.
        Iterator<CallEndpoint> it = activeCall.endpoints.iterator();
        while (it.hasNext()) {
            if (Arrays.asList(CallEndpoint.TYPE_BLUETOOTH, CallEndpoint.TYPE_WIRED_HEADSET, CallEndpoint.TYPE_STREAMING).contains(Integer.valueOf(it.next().getEndpointType()))) return true;
        }
        return false;
    }

    /**
     * This method is not synchronized itself. Its failure path calls the synchronized disconnect.
     */
    public final void launchCallActivity(CallEntry entry, VobixConnectionService service, String action) {
        String callId = entry.call.id;
        // This is true when this call is already current in MainActivity, or when the app is not
        // in the foreground. In that case the keyguard is not checked and LockedCallActivity is
        // used.
        boolean chatOpen = (!StringsKt.isBlank(callId) && callId.equals(MainActivity.currentCallId)) || !MainActivity.inForeground;
        boolean deviceUnlocked = false;
        if (!chatOpen) {
            KeyguardManager keyguardManager = service.getSystemService(KeyguardManager.class);
            // A missing KeyguardManager counts as locked.
            deviceUnlocked = keyguardManager != null && !keyguardManager.isKeyguardLocked();
        }
        // Only an unlocked device with the app in the foreground gets the main screen.
        Class targetActivity = deviceUnlocked ? MainActivity.class : LockedCallActivity.class;
        try {
            Intent callIntent = new Intent(service, targetActivity);
            // A new task is needed because this starts from a service context.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntent.putExtra("call_id", entry.call.id);
            callIntent.putExtra("call_action", action);
            callIntent.putExtra("expires", entry.expires);
            // For conversationId c1 and call id k9, the value is
            // /chat.html?conversationId=c1&incomingCall=1&call=k9.
            callIntent.putExtra("vobix_url", "/chat.html?conversationId=" + entry.call.conversationId + "&incomingCall=1&call=" + entry.call.id);
            callIntent.putExtra("caller", entry.call.caller);
            callIntent.putExtra("caller_avatar", entry.call.avatar);
            callIntent.putExtra("video", entry.call.video);
            service.startActivity(callIntent);
        } catch (RuntimeException e) {
            // If the screen cannot be shown, the call ends with ERROR and its notification is
            // closed. The later disconnect in sendCallAction then finds nothing.
            INSTANCE.disconnect(entry.call.id, DisconnectCause.ERROR);
            CallNotifier.instance.closeCall(service, entry.call.id);
        }
    }

    /**
     * Duplicate ids and deadlines at or before the current time are ignored, so the same invite
     * cannot create two entries or a call that has already expired.
     */
    public final synchronized void addIncomingCall(Context context, final IncomingCallSpec invite, final long deadline) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (calls.containsKey(invite.id) || deadline <= System.currentTimeMillis()) {
            return;
        }
        TelecomManager manager = context.getSystemService(TelecomManager.class);
        // Without Telecom, the call is dropped without being stored.
        if (manager == null) return;

        // The same handle is built and registered for every incoming call.
        PhoneAccountHandle accountHandle = new PhoneAccountHandle(new ComponentName(context, VobixConnectionService.class), "example-calls");
        try {
            PhoneAccount account = PhoneAccount.builder(accountHandle, "ExampleTalk").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).setSupportedUriSchemes(Collections.singletonList("sip")).build();
            manager.registerPhoneAccount(account);
            // The entry exists before Telecom is told about the call.
            calls.put(invite.id, new CallEntry(invite, deadline));
            Bundle data = new Bundle();
            data.putString("example_call_id", invite.id);
            manager.addNewIncomingCall(accountHandle, data);
            // The delay is clamped to at least 1 ms. A deadline 30000 ms ahead gives 30000; a
            // deadline that passed during setup gives 1.
            mainHandler.postDelayed(new DeferredTask(13, invite), Math.max(1L, deadline - System.currentTimeMillis()));
        } catch (RuntimeException e) {
            // Any failure after the entry was stored removes it again. If the failure came
            // earlier, disconnect finds nothing.
            disconnect(invite.id, DisconnectCause.ERROR);
        }
    }

    /**
     * Returns null when there is no answered call. Otherwise it returns the result of
     * updateAudioRoute for the last answered entry.
     */
    public final synchronized Boolean setSpeakerEnabled(boolean speaker) {
        CallEntry activeCall = null;
        for (CallEntry entry : calls.values()) {
            if (entry.answered) {
                activeCall = entry;
            }
        }
        if (activeCall == null) return null;
        // The request stays on the entry even when it cannot be applied yet.
        activeCall.requestedSpeaker = speaker;
        return updateAudioRoute(activeCall);
    }

}
