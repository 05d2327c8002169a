package app.actions;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

/**
 * Singleton tracking calls by id. Static and instance methods all lock INSTANCE, so they share one
 * monitor.
 */
public final class CallManager implements AudioPlatform {
    public static final CallManager INSTANCE = new CallManager();
    public static final Handler mainHandler;

    /**
     * Insertion order matters: the "active call" lookups take the last answered entry in this
     * order.
     */
    public static final LinkedHashMap<String, CallEntry> calls;

    static {
        LinkedHashMap<String, CallEntry> linkedHashMap = new LinkedHashMap();
        calls = linkedHashMap;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing for an unknown id. A reject opens the call screen, and other actions go out as
     * a broadcast limited to this package. Either way the call is then ended with DisconnectCause
     * REJECTED (6) or LOCAL (2).
     */
    public static final void sendCallAction(VobixConnectionService vobixConnectionService, String callId, String callAction) {
        CallManager callManager = INSTANCE;
        synchronized (callManager) {
            CallEntry callEntry = (CallEntry) calls.get(callId);
            if (callEntry != null) {
                if (callAction.equals("reject")) {
                    CallManager.INSTANCE.launchCallActivity(callEntry, vobixConnectionService, callAction);
                } else {
                    vobixConnectionService.sendBroadcast(new Intent("com.exampletalk.mobile.SYSTEM_CALL_ACTION").setPackage(vobixConnectionService.getPackageName()).putExtra("call_id", callId).putExtra("call_action", callAction));
                }
                // The entry is removed here, so a repeated action for the same id is ignored.
                callManager.disconnect(callId, callAction.equals("reject") ? 6 : 2);
            }
        }
    }

    /**
     * Returns false only when the platform call throws. Having nothing to change still counts as
     * success.
     */
    public static boolean updateAudioRoute(final CallEntry call) {
        Boolean bool = call.requestedSpeaker;
        // No speaker preference has been set yet, so there is nothing to apply.
        if (bool == null) {
            return true;
        }
        final boolean speaker = bool.booleanValue();
        Connection connection = call.connection;
        // Routing is applied only to an answered call that has a connection.
        if (connection == null || !call.answered) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Endpoint types in order of preference; the first one the call offers wins.
                List<? extends Integer> listOf = speaker ? Collections.singletonList(4) : Arrays.asList(2, 3, 5, 1);
                Iterator it = listOf.iterator();
                CallEndpoint endpoint = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    final int i = ((Number) it.next()).intValue();
                    Iterator<CallEndpoint> it2 = call.endpoints.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            // Reset so the outer loop moves on to the next preferred type when
                            // this one is not offered.
                            endpoint = null;
                            break;
                        }
                        CallEndpoint next = it2.next();
                        if (next.getEndpointType() == i) {
                            endpoint = next;
                            break;
                        }
                    }
                    if (endpoint != null) {
                        break;
                    }
                }
                // None of the preferred endpoint types is available, so the current route stays.
                if (endpoint == null) {
                    return true;
                }
                CallEndpoint currentCallEndpoint = connection.getCurrentCallEndpoint();
                if (Intrinsics.areEqual(currentCallEndpoint != null ? currentCallEndpoint.getIdentifier() : null, endpoint.getIdentifier())) {
                    return true;
                }
                final String identifierString = endpoint.getIdentifier().toString();
                Intrinsics.checkNotNullExpressionValue(identifierString, "toString(...)");
                // A change to this same endpoint is already requested, so it is not sent twice.
                if (Intrinsics.areEqual(call.pendingEndpoint, identifierString)) {
                    return true;
                }
                // Recorded before the request so repeated calls during the change return early.
                call.pendingEndpoint = identifierString;
                CallEndpoint callEndpoint = endpoint;
                connection.requestCallEndpointChange(callEndpoint, new DispatchExecutor(0), new EndpointRequestCallback(call, identifierString));
                return true;
            }
            // Older platforms: pick the first preferred route that the connection supports.
            List<? extends Integer> candidates = speaker ? Collections.singletonList(8) : Arrays.asList(2, 4, 1);
            Iterator<? extends Integer> it3 = candidates.iterator();
            Integer num = null;
            while (true) {
                if (!it3.hasNext()) {
                    num = null;
                    break;
                }
                Integer next2 = it3.next();
                // supportedRoutes is a bitmask. For example, a mask of 5 (earpiece 1, wired 4)
                // with speaker off picks 4.
                if ((call.supportedRoutes & next2.intValue()) != 0) {
                    num = next2;
                    break;
                }
            }
            Integer preferred = num;
            // If no preferred route is supported, speaker (8) or earpiece (1) is requested anyway.
            connection.setAudioRoute(preferred != null ? preferred.intValue() : speaker ? 8 : 1);
            return true;
        } catch (RuntimeException e4) {
            // Cleared so a later retry to the same endpoint is not skipped by the pending check.
            call.pendingEndpoint = null;
            return false;
        }
    }

    /**
     * Marks the call answered before setActive so the active-call lookups see it. An unknown id is
     * ignored.
     */
    public final synchronized void setCallActive(String callId) {
        CallEntry callEntry = (CallEntry) calls.get(callId);
        if (callEntry != null) {
            callEntry.answered = true;
            Connection connection = callEntry.connection;
            if (connection != null) {
                connection.setActive();
            }
        }
    }

    /**
     * Returns the actualRoute of the last answered entry, or null when no call is answered.
     */
    public final synchronized String getActiveCallRoute() {
        CallEntry callEntry = null;
        for (CallEntry callEntry2 : calls.values()) {
            if (callEntry2.answered) {
                callEntry = callEntry2;
            }
        }
        CallEntry activeCall = callEntry;
        String str = activeCall != null ? activeCall.actualRoute : null;
        return str;
    }

    /**
     * Answered calls are left alone. An unanswered one ends as MISSED (5).
     */
    public final synchronized void disconnectIfInactive(String callId) {
        CallEntry callEntry = (CallEntry) calls.get(callId);
        if (callEntry != null && !callEntry.answered) {
            disconnect(callId, 5);
        }
    }

    /**
     * The entry is removed first, so a second call for the same id is a no-op. An entry without a
     * connection is simply dropped.
     */
    public final synchronized void disconnect(String id, int i) {
        Intrinsics.checkNotNullParameter(id, "id");
        CallEntry call = (CallEntry) calls.remove(id);
        if (call != null) {
            Connection connection = call.connection;
            if (connection != null) {
                connection.setDisconnected(new DisconnectCause(i));
                connection.destroy();
            }
        }
    }

    public final synchronized void disconnectAll() {
        // The keys are copied because disconnect removes entries from the map while this loop
        // runs.
        Iterator it = new ArrayList<String>(calls.keySet()).iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            CallManager.INSTANCE.disconnect(key, 3);
        }
    }

    /**
     * Before API 34, mask 6 checks Bluetooth (2) or wired headset (4). From 34 on, the check is
     * for Bluetooth, wired headset or streaming endpoints.
     */
    public final synchronized boolean hasAlternateEndpoint() {
        CallEntry callEntry = null;
        for (CallEntry callEntry2 : calls.values()) {
            if (callEntry2.answered) {
                callEntry = callEntry2;
            }
        }
        CallEntry activeCall = callEntry;

        if (activeCall == null) return false;
        if (Build.VERSION.SDK_INT < 34) return (activeCall.supportedRoutes & 6) != 0;
        if (activeCall.endpoints.isEmpty()) return false;
        Iterator<CallEndpoint> it = activeCall.endpoints.iterator();
        while (it.hasNext()) {
            if (Arrays.asList(2, 3, 5).contains(Integer.valueOf(it.next().getEndpointType()))) return true;
        }
        return false;
    }

    public final void launchCallActivity(CallEntry entry, VobixConnectionService vobixConnectionService, String action) {
        boolean inForeground = MainActivity.inForeground;

        String callId = entry.call.id;
        // Also true whenever the app is in the background. The keyguard is checked only when the
        // app is foreground and showing another call.
        boolean chatOpen = (!StringsKt.isBlank(callId) && callId.equals(MainActivity.currentCallId)) || !MainActivity.inForeground;
        boolean deviceUnlocked = false;
        if (!chatOpen) {
            KeyguardManager keyguardManager = (KeyguardManager) vobixConnectionService.getSystemService(KeyguardManager.class);
            deviceUnlocked = keyguardManager != null && !keyguardManager.isKeyguardLocked();
        }
        // Only an unlocked device with the app in the foreground gets the main screen.
        Class targetActivity = deviceUnlocked ? MainActivity.class : LockedCallActivity.class;
        try {
            Intent callIntent = new Intent(vobixConnectionService, targetActivity);
            // NEW_TASK | SINGLE_TOP | CLEAR_TOP. A new task is needed because this starts from a
            // service context.
            callIntent.setFlags(872415232);
            callIntent.putExtra("call_id", entry.call.id);
            callIntent.putExtra("call_action", action);
            callIntent.putExtra("expires", entry.expires);
            callIntent.putExtra("vobix_url", "/chat.html?conversationId=" + entry.call.conversationId + "&incomingCall=1&call=" + entry.call.id);
            callIntent.putExtra("caller", entry.call.caller);
            callIntent.putExtra("caller_avatar", entry.call.avatar);
            callIntent.putExtra("video", entry.call.video);
            vobixConnectionService.startActivity(callIntent);
        } catch (RuntimeException e4) {
            // If the screen cannot be shown, the call ends with ERROR (1) and its notification is
            // closed. The later disconnect in sendCallAction then finds nothing.
            INSTANCE.disconnect(entry.call.id, 1);
            CallNotifier.instance.closeCall(vobixConnectionService, entry.call.id);
        }
    }

    /**
     * deadline is epoch milliseconds. A duplicate id or a deadline already passed is ignored.
     */
    public final synchronized void addIncomingCall(Context context, final IncomingCallSpec invite, final long deadline) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (calls.containsKey(invite.id) || deadline <= System.currentTimeMillis()) {
            return;
        }
        TelecomManager manager = (TelecomManager) context.getSystemService(TelecomManager.class);
        if (manager == null) return;

        PhoneAccountHandle js = new PhoneAccountHandle(new ComponentName(context, VobixConnectionService.class), "example-calls");
        try {
            PhoneAccount account = PhoneAccount.builder(js, "ExampleTalk").setCapabilities(2048).setSupportedUriSchemes(Collections.singletonList("sip")).build();
            manager.registerPhoneAccount(account);
            // The entry exists before Telecom is told about the call. The account uses capability
            // 2048, the self-managed flag.
            calls.put(invite.id, new CallEntry(invite, deadline));
            Bundle data = new Bundle();
            data.putString("example_call_id", invite.id);
            manager.addNewIncomingCall(js, data);
            // The delay is clamped to at least 1 ms. For example, a deadline 30000 ms ahead runs
            // the task in 30 s.
            mainHandler.postDelayed(new DeferredTask(13, invite), Math.max(1L, deadline - System.currentTimeMillis()));
        } catch (RuntimeException e) {
            // Undoes the put above if registration or adding the call failed.
            disconnect(invite.id, 1);
        }
    }

    /**
     * Returns null when no call is answered. The preference is stored even if applying it fails,
     * so later route updates can use it.
     */
    public final synchronized Boolean setSpeakerEnabled(boolean z) {
        CallEntry call = null;
        for (CallEntry call2 : calls.values()) {
            if (call2.answered) {
                call = call2;
            }
        }
        CallEntry activeCall = call;
        if (activeCall == null) return null;
        activeCall.requestedSpeaker = z;
        boolean audioRoute = updateAudioRoute(activeCall);
        return audioRoute;
    }

}
