package app.messaging;

import app.actions.CallManager;
import app.actions.ToneController;
import app.guard.ChallengeData;
import app.guard.FamilyActionRunnable;
import app.guard.FamilyTaskRunnable;
import app.guard.GuardUtils;
import app.scheduling.Helpers;

import kotlin.jvm.internal.Intrinsics;

import util.UpdateResolver;

import app.challenge.ChallengeInfo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalnobex.app.FamilyActivity;
import com.ixteren.mobile.CallKeepAliveService;
import com.ixteren.mobile.MainActivity;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * One runnable for two jobs (kind 0, library code, is in set-aside/). The kind picks the branch,
 * and target and argument must have the types that branch casts them to.
 */
public final class StateRunnable implements Runnable {

    public final int kind;
    public final Context target;
    public final boolean flag;
    public final Object argument;

    /**
     * Kind 1 needs a MainActivity and a String call type. Any other kind runs the challenge
     * branch.
     */
    public StateRunnable(Context context, boolean flag, Object argument, int kind) {
        this.kind = kind;
        this.target = context;
        this.flag = flag;
        this.argument = argument;
    }

    /**
     * Fixed to kind 2, which falls to the default branch.
     */
    public StateRunnable(FamilyActivity familyActivity, ChallengeData challengeData, boolean accepted) {
        this.kind = 2;
        this.target = familyActivity;
        this.argument = challengeData;
        this.flag = accepted;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // Apply a call state change reported by the web page.
                MainActivity mainActivity = (MainActivity) this.target;
                boolean active = this.flag;
                String callType = (String) this.argument;
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    // Throws when the web view has not been set yet.
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Call state reports from pages outside the allowed URLs are ignored.
                if (UpdateResolver.isAppUrl(webView.getUrl())) {
                    // A pending video request survives only when a video call is starting.
                    if (!active || !callType.equals("video")) {
                        mainActivity.pendingVideo = false;
                    }
                    // The previous active state decides below whether there is a call to tear
                    // down.
                    boolean wasActive = mainActivity.callActive;
                    mainActivity.callActive = active;
                    mainActivity.videoCall = active && callType.equals("video");
                    MainActivity.refreshCallState(mainActivity);
                    mainActivity.backCallbackHolder.setEnabled(true);
                    // Picture-in-picture parameters are set only where the feature exists. Any
                    // failure is ignored so the call state still updates.
                    if (mainActivity.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                        try {
                            mainActivity.setPictureInPictureParams(mainActivity.buildPipParams());
                        } catch (Exception ignored) {
                        }
                    }
                    // Failing to start the keep-alive service only shows a toast. Call audio
                    // starts either way.
                    if (active) {
                        try {
                            Helpers.startKeepAlive(mainActivity, mainActivity.videoCall);
                        } catch (IllegalStateException ignored) {
                            Toast.makeText(mainActivity, "Android no permitió mantener la llamada en segundo plano. Abre la app para continuar.", Toast.LENGTH_LONG).show();
                        } catch (SecurityException ignored) {
                            Toast.makeText(mainActivity, "Revisa los permisos de micrófono y cámara.", Toast.LENGTH_LONG).show();
                        }
                        // Call audio starts: earpiece for a voice call, speaker for video unless a
                        // headset is there.
                        mainActivity.audioRouteManager().activate(mainActivity.videoCall);
                        return;
                    }
                    // Tones stop and call audio is released on every end report.
                    // Disconnecting and stopping the service happen only if a call was active
                    // before.
                    ToneController.stopAll(mainActivity.getTonePlayer());
                    mainActivity.audioRouteManager().deactivate();
                    if (wasActive) {
                        CallManager.INSTANCE.disconnectAll();
                    }
                    if (wasActive) {
                        mainActivity.stopService(new Intent(mainActivity, CallKeepAliveService.class));
                        mainActivity.callServiceRunning = false;
                    }
                    // In any other case the activity stays open after the call.
                    if (mainActivity.isLaunchedForCall() || mainActivity.isInPictureInPictureMode()) {
                        mainActivity.finish();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Sign the user's answer to a still valid challenge and show the sharing options.
                FamilyActivity familyActivity = (FamilyActivity) this.target;
                familyActivity.getClass();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                ChallengeData challengeData = familyActivity.currentRequest;
                ChallengeData challengeData2 = (ChallengeData) this.argument;
                // Rejects the answer unless all of these hold: the request is the same object, the
                // binding version is unchanged, the clock has not gone back and the sender matches
                // the contact key's fingerprint. With requestTime 10000 and remainingMillis 60000,
                // elapsed times from 10000 up to 69999 pass.
                if (challengeData != challengeData2 || familyActivity.bindingVersion != familyActivity.pairing.getBindingVersion() || elapsedRealtime < familyActivity.requestTime || elapsedRealtime - familyActivity.requestTime >= familyActivity.remainingMillis || !challengeData2.sender.equals(GuardUtils.fingerprint(familyActivity.requireContactKey()))) {
                    throw new IllegalArgumentException("La petición o el contacto han cambiado, o ha caducado. Pide una nueva comprobación.");
                }
                KeyPair ownKeyPair = familyActivity.getOwnKeyPair();
                PrivateKey privateKey = ownKeyPair.getPrivate();
                PublicKey publicKey = ownKeyPair.getPublic();
                // The answer carries wall-clock time, while expiry above uses elapsedRealtime,
                // which clock changes do not affect.
                long currentTimeMillis = System.currentTimeMillis();
                boolean accepted = this.flag;
                String answer = GuardUtils.buildAnswer(challengeData2, privateKey, publicKey, accepted, currentTimeMillis);
                // Clearing the request makes a second run fail the identity check above.
                familyActivity.currentRequest = null;
                familyActivity.showIntro(accepted ? "Has reconocido\nlos datos" : "Has rechazado\nla petición", "Todavía tienes que enviar la respuesta a tu contacto.");
                familyActivity.addLabel(17, -15719609, ((ChallengeInfo) challengeData2.details).describe());
                familyActivity.addLabel(15, -7250176, "No se ha enviado nada automáticamente. La respuesta no autoriza operaciones.");
                // The answer leaves the device only when the user presses this button.
                familyActivity.addButton("Compartir mi respuesta", true, new FamilyTaskRunnable(familyActivity, answer, 2));
                familyActivity.addButton("Terminar", false, new FamilyActionRunnable(familyActivity, 15));
                return;
        }
    }
}
