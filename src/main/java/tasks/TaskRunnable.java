package tasks;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;

import app.guard.GuardUtils;
import app.messaging.SystemApiHelper;

import com.jalnobex.app.MainActivity;
import com.jalnobex.app.StartupActivity;

/**
 * Button and background work of the Génesis screens, selected by kind. The roles of target and
 * argument depend on the kind.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public TaskRunnable(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8: {
                // Family screen: shares this phone's link code (its public key) after the notice.
                com.jalnobex.app.FamilyActivity activity = (com.jalnobex.app.FamilyActivity) target;
                activity.showShareDialog(GuardUtils.encodeKey(((java.security.KeyPair) argument).getPublic()), false);
                return;
            }
            case 9: {
                // Family screen: signs the reviewed request for the linked contact and keeps it
                // pending for this session (five-minute window, current binding).
                com.jalnobex.app.FamilyActivity activity = (com.jalnobex.app.FamilyActivity) target;
                java.security.KeyPair keys = activity.getOwnKeyPair();
                app.guard.ChallengeData request = GuardUtils.createRequest(keys.getPrivate(), keys.getPublic(),
                        activity.requireContactKey(), (app.challenge.ChallengeInfo) argument, System.currentTimeMillis());
                activity.clearSession();
                activity.pendingRequest = new app.guard.ChallengeVerifier(request, android.os.SystemClock.elapsedRealtime(),
                        activity.pairing.getBindingVersion());
                activity.showPendingRequest();
                return;
            }
            case 10: {
                // Guard tools "Si ya ha ocurrido": the steps for the ticked signs, in the status line.
                com.jalnobex.app.GuardToolsActivity activity = (com.jalnobex.app.GuardToolsActivity) target;
                CheckBox[] boxes = (CheckBox[]) argument;
                boolean[] ticked = new boolean[boxes.length];
                for (int i = 0; i < boxes.length; i++) ticked[i] = boxes[i].isChecked();
                activity.statusView.setText(GuardUtils.buildIncidentSteps(ticked));
                return;
            }
            case 13: {
                // Asks Android for the call screening role; the result comes back with code 33.
                MainActivity activity = (MainActivity) target;
                activity.startActivityForResult(SystemApiHelper.createRoleRequestIntent((RoleManager) argument), 33);
                return;
            }
            case 14: {
                // Advice for the ticked call-help questions, written into the hint line.
                MainActivity activity = (MainActivity) target;
                CheckBox[] checks = (CheckBox[]) argument;
                boolean[] checked = new boolean[checks.length];
                for (int i = 0; i < checks.length; i++) checked[i] = checks[i].isChecked();
                if (activity.hintView != null) activity.hintView.setText(GuardUtils.buildSignalSummary(checked));
                return;
            }
            case 15: {
                // Runs first on the "genesis-manual-review" thread, then again on the UI thread to
                // release the button and show the new report.
                StartupActivity activity = (StartupActivity) target;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    activity.reviewRunning = false;
                    if (!activity.isFinishing() && !activity.isDestroyed()) activity.refreshScreen();
                    return;
                }
                try {
                    GuardUtils.activate((Context) argument, "Revisión manual", false);
                } catch (RuntimeException ignored) {
                    // The screen shows the last stored report.
                } finally {
                    activity.runOnUiThread(this);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
