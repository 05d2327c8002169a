/*
 * Posts and tracks the single incoming-call notification (id 7811) and its ringing state, kept in
 * the "vobix_calls" shared preferences under the ringing, expires, silenced, native_alert and
 * closed_<id> keys. showIncomingCall checks an invite, writes that state, posts a CallStyle
 * notification and starts a CallTimeoutTask. silenceCall and showNativeAlert later make the posted
 * alert quiet, while finishCall and closeCall clear the state, cancel the notification and
 * broadcast CALL_CLOSED. Work on the CallChimeController runs on the main looper, inline when
 * already there and otherwise posted to its handler. Every instance method is synchronized on its
 * instance.
 */
package app.actions;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.ixteren.mobile.R;

import app.invites.InviteParser;
import app.task.DeferredTask;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.ixteren.mobile.LockedCallActivity;
import com.ixteren.mobile.MainActivity;

import java.util.Map;

public final class CallNotifier {

	/**
	 * The shared notifier; because its methods lock on the instance, callers must use the same
	 * object to have their calls serialized.
	 */
	public static final CallNotifier instance = new CallNotifier();
	public static final CallNotifier backupInstance = new CallNotifier();

	/**
	 * Call audio is routed and ducked like a ringtone.
	 */
	public static final AudioAttributes callAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
	}

	/**
	 * Built on the first triggerRefresh and kept afterwards; volatile, so a scheduler published
	 * under one notifier's lock is visible to other threads.
	 */
	public volatile static RefreshScheduler refresher;
	/**
	 * Stays null until getOrCreateHelpers runs. closeCall, silenceCall and the new-call path stop
	 * chimes only when it exists, and showIncomingCall treats its absence as a sign that a stored
	 * native_alert is left over.
	 */
	public static CallChimeController sharedHelpers;

	/**
	 * Returns the cached controller, building it once from the application context so it does not
	 * keep the caller's context alive.
	 */
	public static CallChimeController getOrCreateHelpers(Context context) {
		CallChimeController helpers = sharedHelpers;
		if (helpers == null) {
			Context appContext = context.getApplicationContext();
			ContextFunction ringingCheck = new ContextFunction(appContext, 0);
			KeystoreSupplier nativeAlertCheck = new KeystoreSupplier(appContext,
							0);
			
			ContextFunction closeOnExpiry = new ContextFunction(appContext, 1);


			helpers = new CallChimeController(appContext, ringingCheck, nativeAlertCheck, closeOnExpiry);
			sharedHelpers = helpers;
		}
		return helpers;
	}

	/**
	 * Runs before every incoming call is shown. Recreating an existing channel id keeps the sound
	 * and vibration the user already chose, so these settings take effect only on first creation.
	 */
	public static void createChannels(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// The previous calls channel, or null if it was never created; its settings seed the new
		// channel.
		NotificationChannel old = manager.getNotificationChannel("vobix_calls");
		// A sound on the old channel counts as custom only if it differs from this default.
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Uri chimeSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/vobix_incoming");
		// A custom sound picked on the old channel is carried over to the new one.
		if (old != null && !Intrinsics.areEqual(old.getSound(), defaultSound)) {
			chimeSound = old.getSound();
		}
		// Keeps the importance the user set on the old channel, or uses IMPORTANCE_HIGH on a fresh
		// install.
		NotificationChannel calls = new NotificationChannel("vobix_calls_chime_v2", "Llamadas IxteRen", old != null ? old.getImportance() : NotificationManager.IMPORTANCE_HIGH);
		calls.setDescription("Videollamadas y llamadas entrantes");
		calls.setSound(chimeSound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
		calls.enableVibration(old != null ? old.shouldVibrate() : true);
		// Without an old pattern the new channel keeps the system default vibration.
		long[] pattern = old != null ? old.getVibrationPattern() : null;
		if (pattern != null) {
			calls.setVibrationPattern(pattern);
		}
		// The caller is shown on the lock screen.
		calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		manager.createNotificationChannel(calls);

		NotificationChannel messages = new NotificationChannel("vobix_messages", "Mensajes IxteRen", NotificationManager.IMPORTANCE_HIGH);
		messages.setDescription("Mensajes, notas de voz, fotos, vídeos y llamadas perdidas");
		messages.setSound(
		    Uri.parse("android.resource://" + context.getPackageName() + "/raw/vobix_message"),
		    new AudioAttributes.Builder()
		        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
		        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		        .build()
		);
		messages.enableVibration(true);
		// Vibration pattern in milliseconds: no delay, 220 on, 120 off, 220 on.
		messages.setVibrationPattern(new long[]{0, 220, 120, 220});
		// Message content is hidden on the lock screen.
		messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		messages.setShowBadge(true);
		manager.createNotificationChannel(messages);

	}

	/**
	 * Returns the Google Play services availability code for this device, or -1 when the lookup
	 * throws.
	 */
	public static int readStatus(Context context) {
		try {
			return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		} catch (RuntimeException ignored) { return -1; }
	}

	public static final PendingIntent buildActionIntent(Context context, IncomingCallSpec invite, long expires, String action) {
		Intent intent = new Intent(context, LockedCallActivity.class);
		// An existing call screen is reused instead of stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(action);

		String callId = invite.id;
		intent.setData(Uri.parse("vobixcall://incoming/" + callId + "/" + action));
		intent.putExtra("call_id", callId);
		intent.putExtra("call_action", action);
		intent.putExtra("caller", invite.caller);
		intent.putExtra("caller_avatar", invite.avatar);
		intent.putExtra("video", invite.video);
		intent.putExtra("expires", expires);
		intent.putExtra("vobix_url", "/chat.html?conversationId=" + invite.conversationId + "&incomingCall=1&call=" + callId);
		Bundle opts;
		// From API level 35 an ActivityOptions bundle prepared by ActivityOptionsHelper is
		// attached; older versions pass no options.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ActivityOptions options = ActivityOptions.makeBasic();
			ActivityOptionsHelper.allowCreatorBackgroundActivityStart(options);
			opts = options.toBundle();
		} else {
			opts = null;
		}
		// Updating the current intent refreshes the extras for each new expiry.
		return PendingIntent.getActivity(context, (callId + ":" + action).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, opts);
	}

	/**
	 * Returns false when nothing is shown: the invite is unparseable, its expiry has already
	 * passed, notifications are disabled, the calls channel is blocked, or posting is refused with
	 * a SecurityException. Returns true when the notification is posted or the invite is
	 * deliberately suppressed, either as a recent close or as a duplicate already present. A null
	 * expires leaves only the 35 s cap.
	 */
	public synchronized boolean showIncomingCall(Context context, Map<String, String> data, boolean canShowActionScreen, Long expires) {
		IncomingCallSpec invite = InviteParser.parse(data);
		if (invite == null) {
			return false;
		}
		if (expires != null && expires <= System.currentTimeMillis()) {
			return false;
		}
		createChannels(context);
		NotificationManagerCompat compat = NotificationManagerCompat.from(context);
		if (!compat.areNotificationsEnabled()) {
			return false;
		}
		NotificationChannel callsChannel = context.getSystemService(NotificationManager.class).getNotificationChannel("vobix_calls_chime_v2");
		// IMPORTANCE_NONE means the user blocked the calls channel.
		if (callsChannel != null && callsChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// An invite for a call closed less than two minutes ago is dropped. For example, closed at
		// 1,000,000 ms and re-invited at 1,060,000 gives 1,000,000 > 940,000, so it is suppressed.
		if (prefs.getLong("closed_" + invite.id, 0) > now - 120000) {
			Log.d("VobixIncoming", "stage=invite_suppressed reason=closed");
			return true;
		}
		long currentExpires = prefs.getLong("expires", 0);
		String ringingId = prefs.getString("ringing", "");
		// A repeat invite counts as ringing only if it matches the stored id and the stored expiry
		// is still in the future; otherwise it is handled as a new call.
		boolean ringing = Intrinsics.areEqual(ringingId, invite.id) && currentExpires > now;
		String nativeAlertId = sharedHelpers == null ? prefs.getString("native_alert", "") : "";
		// A native alert recorded while no chime controller exists is left over from an earlier process.
		boolean nativeAlertStale = nativeAlertId != null && !StringsKt.isBlank(nativeAlertId);
		if (nativeAlertStale) {
			prefs.edit().remove("native_alert").apply();
		}
		// For a repeat, a notification that is still posted marks a duplicate, which is dropped
		// after the timeout is restarted unless the call is silenced. If the notification is gone,
		// the code falls through and reposts it with the stored expiry.
		if (ringing) {
			StatusBarNotification[] activeNotifications = context.getSystemService(NotificationManager.class).getActiveNotifications();
			boolean nativeActive = false;
			for (StatusBarNotification notification : activeNotifications) {
				if (notification.getId() == 7811) {
					nativeActive = true;
				}
			}
			// A repeat invite marked silent silences the call before the duplicate check.
			if (Intrinsics.areEqual(data.get("silent"), "true")) {
				silenceCall(context, invite.id);
			}
			if (nativeActive && !nativeAlertStale) {
				if (!Intrinsics.areEqual(prefs.getString("silenced", ""), invite.id)) {
					CallChimeController helpers = getOrCreateHelpers(context);
					CallTimeoutTask task = new CallTimeoutTask(invite.id, currentExpires, helpers);
					if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
						task.invoke();
					} else {
						helpers.mainHandler.post(new DeferredTask(15, task));
					}
				}
				Log.d("VobixIncoming", "stage=duplicate_suppressed reason=already_present");
				return true;
			}
			Log.d("VobixIncoming", "stage=notification_recovery reason=missing");
		}
		// New calls ring for at most 35 s, capped by the given expiry. For example, now=1,000,000
		// and expires=1,020,000 give min(1,035,000, 1,020,000)=1,020,000, and a null expires gives
		// 1,035,000. Repeats keep the stored expiry.
		long finalExpires = ringing ? currentExpires : Math.min(35000 + now, expires != null ? expires.longValue() : Long.MAX_VALUE);
		// CallStyle needs a named person, so an empty caller name throws here, before any ringing
		// state is written or another call's chime is stopped.
		if (TextUtils.isEmpty(invite.caller)) {
			throw new IllegalArgumentException("person must have a non-empty a name");
		}
		// At this point prefs still hold the previously ringing id, because they are overwritten
		// only below; that id is handed to a RingingUpdater when a new call replaces it.
		if (!ringing) {
			CallChimeController controller = sharedHelpers;
			if (controller != null) {
				String previousRinging = prefs.getString("ringing", "");
				String previousId = previousRinging == null ? "" : previousRinging;
				RingingUpdater stopTask = new RingingUpdater(previousId, controller);
				if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
					stopTask.invoke();
				} else {
					controller.mainHandler.post(new DeferredTask(15, stopTask));
				}
			}
		}
		// The call is silent when the invite says so, or when a repeat belongs to a call that was
		// already silenced.
		boolean silent = Intrinsics.areEqual(data.get("silent"), "true") || (ringing && Intrinsics.areEqual(prefs.getString("silenced", ""), invite.id));
		// native_alert survives only for a repeat of the same call. apply() updates the in-memory
		// prefs at once, so the later reads of native_alert already see this value.
		prefs.edit().putString("ringing", invite.id).putLong("expires", finalExpires).putString("native_alert", ringing ? prefs.getString("native_alert", "") : "").putString("silenced", silent ? invite.id : "").apply();
		PendingIntent actionIntent = buildActionIntent(context, invite, finalExpires, "show");
		String caller = invite.caller;
		Person.Builder personBuilder = new Person.Builder();
		personBuilder.setName(caller);
		personBuilder.setImportant(true);
		Person person = personBuilder.build();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "vobix_calls_chime_v2");
		builder.setSmallIcon(R.drawable.ic_stat_call);
		builder.setContentTitle(invite.video ? "Videollamada entrante" : "Llamada entrante");
		builder.setContentText(invite.caller);
		builder.setCategory(NotificationCompat.CATEGORY_CALL);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		PendingIntent rejectIntent = buildActionIntent(context, invite, finalExpires, "reject");
		PendingIntent acceptIntent = buildActionIntent(context, invite, finalExpires, "accept");
		NotificationCompat.CallStyle callStyle = NotificationCompat.CallStyle.forIncomingCall(person, rejectIntent, acceptIntent);
		callStyle.setIsVideo(invite.video);
		callStyle.setAnswerButtonColorHint(-14498466);
		callStyle.setDeclineButtonColorHint(-1096636);
		builder.setStyle(callStyle);
		builder.setColor(-16740632);
		builder.setColorized(true);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(false);
		// The delay before the notification is removed is clamped to at least 1 ms, so an expiry
		// at or before now still yields a positive value; for example, 35,000 ms for a fresh call
		// with no expires.
		long notificationTimeout = finalExpires - now;
		if (notificationTimeout < 1) {
			notificationTimeout = 1;
		}
		builder.setTimeoutAfter(notificationTimeout);
		builder.setContentIntent(actionIntent);
		// A full-screen intent is added only when the caller cannot show the call screen itself.
		if (!canShowActionScreen) {
			builder.setFullScreenIntent(actionIntent, true);
		}
		builder.setSilent(silent || Intrinsics.areEqual(prefs.getString("native_alert", ""), invite.id));
		Notification notification = builder.build();
		// Keep alerting until answered, unless the call is silenced or alerted natively.
		if (!silent && !Intrinsics.areEqual(prefs.getString("native_alert", ""), invite.id)) {
			// FLAG_INSISTENT repeats the sound until the notification is handled.
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		try {
			NotificationManagerCompat.from(context).notify(7811, notification);
			// Silent calls get neither a timeout task nor a CallManager entry.
			if (!silent) {
				CallChimeController helpers = getOrCreateHelpers(context);
				CallTimeoutTask task = new CallTimeoutTask(invite.id, finalExpires, helpers);
				if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
					task.invoke();
				} else {
					helpers.mainHandler.post(new DeferredTask(15, task));
				}
				CallManager.INSTANCE.addIncomingCall(context, invite, finalExpires);
			}
			return true;
		} catch (SecurityException e) {
			// Posting was refused, so ringing and expires are removed to keep the stored state
			// from describing a call that has no notification.
			prefs.edit().remove("ringing").remove("expires").apply();
			return false;
		}
	}

	/**
	 * Acts only when callId and expires still match the ringing state, so a request carrying an
	 * older expiry does nothing and returns false. The call is marked active in CallManager before
	 * its notification is closed.
	 */
	public synchronized boolean finishCall(MainActivity activity, String callId, long expires, boolean callActive) {
		if (!isActiveCall(activity, callId, expires)) {
			return false;
		}
		if (callActive) {
			CallManager.INSTANCE.setCallActive(callId);
		}
		closeCall(activity, callId);
		return true;
	}

	/**
	 * A blank callId means the call currently stored as ringing.
	 */
	public synchronized void closeCall(Context context, String callId) {
		SharedPreferences prefs = context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
		String ringingId = prefs.getString("ringing", "");
		if (ringingId == null) {
			ringingId = "";
		}
		String id = StringsKt.isBlank(callId) ? ringingId : callId;
		CallChimeController helpers = sharedHelpers;
		if (helpers != null) {
			RingingUpdater action = new RingingUpdater(id, helpers);
			if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
				action.invoke();
			} else {
				helpers.mainHandler.post(new DeferredTask(15, action));
			}
		}
		CallManager.INSTANCE.disconnectIfInactive(id);
		if (!StringsKt.isBlank(id)) {
			long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			Map<String, ?> all = prefs.getAll();
			// Forget closed-call markers older than two minutes.
			for (Map.Entry<String,?> e : all.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				if (key.startsWith("closed_") && value instanceof Long && ((Long) value).longValue() < now - 120000) {
					editor.remove(key);
				}
			}
			// The close time feeds the two-minute suppression of repeat invites for this id in
			// showIncomingCall.
			editor.putLong("closed_" + id, now).apply();
		}
		// Ringing state, the notification and the CALL_CLOSED broadcast are cleared or sent only
		// when closing the ringing call or no specific call; closing another id only records its
		// close marker. setPackage keeps the broadcast inside this app.
		if (StringsKt.isBlank(callId) || callId.equals(ringingId)) {
			prefs.edit().remove("ringing").remove("expires").remove("silenced").remove("native_alert").apply();
			NotificationManagerCompat.from(context).cancel(7811);
			context.sendBroadcast(new Intent("com.ixteren.mobile.CALL_CLOSED").setPackage(context.getPackageName()).putExtra("call_id", id));
		}
	}

	/**
	 * Does nothing unless the call is active and not silenced. Makes a posted notification quiet
	 * and records the id in native_alert, which keeps later reposts silent and non-insistent. If
	 * the repost throws a SecurityException, it returns before recording anything or starting the
	 * timeout task.
	 */
	public synchronized void showNativeAlert(Context context, String callId, long expires) {
		if (isActiveCall(context, callId, expires)) {
			SharedPreferences prefs = context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
			if (Intrinsics.areEqual(prefs.getString("silenced", ""), callId)) {
				return;
			}
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			Notification current = null;
			StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
			int length = activeNotifications.length;
			int i = 0;
			while (true) {
				if (i >= length) {
					break;
				}
				StatusBarNotification notification = activeNotifications[i];
				if (notification.getId() == 7811) {
					current = notification.getNotification();
					break;
				}
				i++;
			}
			if (current != null) {
				// Stop the insistent alert and keep later updates quiet.
				current.flags = (current.flags & ~Notification.FLAG_INSISTENT) | Notification.FLAG_ONLY_ALERT_ONCE;
				try {
					manager.notify(7811, current);
				} catch (SecurityException e) {
					return;
				}
			}
			prefs.edit().putString("native_alert", callId).apply();
			CallChimeController helpers = getOrCreateHelpers(context);
			CallTimeoutTask task = new CallTimeoutTask(callId, expires, helpers);
			if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
				task.invoke();
			} else {
				helpers.mainHandler.post(new DeferredTask(15, task));
			}
		}
	}

	/**
	 * Requires a non-blank id equal to the ringing one and an expiry that is still in the future
	 * and exactly equal to the stored one. For example, a stored 1,035,000 against 1,020,000 from
	 * an older intent fails even if both lie ahead.
	 */
	public synchronized boolean isActiveCall(Context context, String callId, long expires) {
		SharedPreferences prefs = context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
		return !StringsKt.isBlank(callId) && Intrinsics.areEqual(prefs.getString("ringing", ""), callId) && expires > System.currentTimeMillis() && prefs.getLong("expires", 0) == expires;
	}

	/**
	 * Ignored unless callId is the ringing call. Records it in silenced so later reposts from
	 * showIncomingCall stay silent, then makes any posted notification quiet without cancelling
	 * it.
	 */
	public synchronized void silenceCall(Context context, String callId) {
		String ringingId = context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE).getString("ringing", "");
		if (ringingId == null) {
			ringingId = "";
		}
		if (!StringsKt.isBlank(callId) && callId.equals(ringingId)) {
			context.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE).edit().putString("silenced", callId).apply();
			CallChimeController helpers = sharedHelpers;
			if (helpers != null) {
				RingingUpdater task = new RingingUpdater(callId, helpers);
				if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
					task.invoke();
				} else {
					helpers.mainHandler.post(new DeferredTask(15, task));
				}
			}
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			StatusBarNotification current = null;
			StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
			int length = activeNotifications.length;
			int i = 0;
			while (true) {
				if (i < length) {
					StatusBarNotification next = activeNotifications[i];
					if (next.getId() == 7811) {
						current = next;
						break;
					}
					i++;
				} else {
					break;
				}
			}
			Notification notification = current != null ? current.getNotification() : null;
			if (notification != null) {
				// Stop the insistent alert and keep later updates quiet.
				notification.flags = (notification.flags & ~Notification.FLAG_INSISTENT) | Notification.FLAG_ONLY_ALERT_ONCE;
				manager.notify(7811, notification);
			}
		}
	}

	/**
	 * Reuses one scheduler once built; its refresh() decides whether a new token request is due.
	 */
	public synchronized void triggerRefresh(Context context) {
		Context ctx = context.getApplicationContext();
		RefreshScheduler scheduler = CallNotifier.refresher;
		if (scheduler == null) {
			ChimeSupplier clock = new ChimeSupplier(2);
			KeystoreSupplier availability = new KeystoreSupplier(ctx, 1);
			ServiceAdapter requester = new ServiceAdapter(0);
			ContextFunction store = new ContextFunction(ctx, 3);
			scheduler = new RefreshScheduler(clock, availability, requester, store);
			CallNotifier.refresher = scheduler;
		}
		scheduler.refresh();
	}

}
