/*
 * Decides from device and notification-channel state whether a call chime may sound and vibrate,
 * and starts or stops the ChimePlayer to match. updateChime builds an AlertPolicy from the current
 * settings and restarts playback only when it differs from lastPolicy, so repeated calls with
 * unchanged settings just let the player update. stop cancels the pending stopTask on the main
 * handler, silences the player and clears tag, deadline and lastPolicy, so the next updateChime
 * starts fresh. Both methods rely on the main-looper Handler and the application context taken at
 * construction.
 */
package app.actions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CallChimeController {
    public final Context context;
    public final Function1<Object, Object> ringingCheck;
    public AlertPolicy lastPolicy;
    public final Handler mainHandler;
    public final Function0<Object> enabledSupplier;
    public final Function1<Object, Object> expiryListener;
    public long deadline;
    public String tag;
    public final ChimePlayer player;
    public final RouteUpdateTask stopTask;

    public CallChimeController(Context context, Function1<Object, Object> ringingCheck, Function0<Object> enabledSupplier,
            Function1<Object, Object> expiryListener) {
        Context appContext = context.getApplicationContext();
        this.player = new ChimePlayer(appContext);
        this.ringingCheck = ringingCheck;
        this.enabledSupplier = enabledSupplier;
        this.expiryListener = expiryListener;
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.tag = "";
        this.stopTask = new RouteUpdateTask(2, this);
    }

    public final void stop() {
        this.mainHandler.removeCallbacks(this.stopTask);
        this.player.stop();
        this.tag = "";
        this.deadline = 0;
        // Clearing lastPolicy makes the next updateChime treat any policy, even the one that was
        // just playing, as a change.
        this.lastPolicy = null;
    }

    public final void updateChime() {
        boolean allowed;
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel chimeChannel = notificationManager.getNotificationChannel("vobix_calls_chime_v2");
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // The supplier must return a Boolean, and a null or other type fails here.
        boolean enabled = (Boolean) this.enabledSupplier.invoke();
        // The chime is allowed only if the supplier says so, app notifications are on, the chime
        // channel exists with at least default importance and Do Not Disturb filters nothing; any
        // failed test turns off both sound and vibration.
        if (!enabled || !NotificationManagerCompat.from(context).areNotificationsEnabled() || chimeChannel == null
                || chimeChannel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                || notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
            allowed = false;
        } else {
            allowed = true;
        }
        Uri chimeSound = null;
        // Sound also needs the normal ringer mode and a ring-stream volume above zero, so vibrate
        // mode or a muted ring stream leaves chimeSound null while vibration may still run.
        if (allowed && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0 && chimeChannel != null) {
            chimeSound = chimeChannel.getSound();
        }
        boolean vibrate = allowed && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && chimeChannel != null
                && chimeChannel.shouldVibrate();
        AlertPolicy policy = new AlertPolicy(chimeSound, vibrate);
        long[] pattern = null;
        // Example: with a channel that vibrates, switching the ringer from normal to vibrate
        // changes the policy from (sound, true) to (null, true), so the player is stopped and only
        // vibration restarts.
        if (!policy.equals(this.lastPolicy)) {
            this.player.stop();
            this.lastPolicy = policy;
            if (chimeSound != null || vibrate) {
                if (vibrate) {
                    if (chimeChannel != null) {
                        long[] channelPattern = chimeChannel.getVibrationPattern();
                        if (channelPattern == null) {
                            // Fallback waveform used when the channel gives no vibration pattern
                            // of its own.
                            pattern = new long[]{0, 300, 180, 300, 1800};
                        } else {
                            pattern = channelPattern;
                        }
                    } else {
                        pattern = new long[]{0, 300, 180, 300, 1800};
                    }
                }
                player.soundUri = chimeSound;
                player.focusLost = false;
                player.finished = false;
                if (chimeSound != null) {
                    AudioFocusRequest request = player.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(CallNotifier.callAudioAttributes())
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(new AudioFocusHandler(1, player),
                                    new Handler(Looper.getMainLooper()))
                            .build();
                    // A failed focus request is ignored, and playback still goes on through
                    // player.update().
                    try {
                        player.audioManager.requestAudioFocus(request);
                    } catch (RuntimeException e) {
                    }
                }
                player.update();
                if (pattern != null) {
                    try {
                        Object service = player.context.getSystemService("vibrator");
                        Vibrator vibrator = service instanceof Vibrator ? (Vibrator) service : null;
                        player.vibrator = vibrator;
                        if (vibrator != null) {
                            // Repeat index 0 loops the whole waveform until the vibrator is
                            // cancelled.
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), CallNotifier.callAudioAttributes());
                        }
                    } catch (RuntimeException e) {
                        player.vibrator = null;
                    }
                }
            }
        }
        // Runs on every call, so the player is updated even when the policy is unchanged.
        this.player.update();
    }
}
