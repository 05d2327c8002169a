/*
 * Runs one update-screen action when invoked, chosen by kind, and always returns Unit. Kind 0
 * closes the activity, 1 opens the unknown-app-sources settings for this package, and any other
 * value starts a background update check. The check runs DeferredTask 11 on a new thread stored in
 * activity.updateThread. That field also keeps a second check from starting while the first thread
 * is alive.
 */
package app.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.task.DeferredTask;
import com.ixteren.mobile.AppUpdateActivity;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;


// Button actions of the update screen; the kind selects which one.
public final class UpdateCheckCallable implements Function0 {
    public final int kind;
    public final AppUpdateActivity activity;

    public UpdateCheckCallable(AppUpdateActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Object outcome;
        Unit result = Unit.INSTANCE;
        switch (kind) {
            case 0:
                activity.finish();
                return result;
            case 1:
                // A failure to open settings, such as no handling activity, is caught as a
                // Result.Failure. It becomes a status message telling the user where to grant the
                // permission by hand.
                try {
                    String packageName = activity.getPackageName();
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + packageName)));
                    outcome = result;
                } catch (Throwable error) {
                    outcome = new Result.Failure(error);
                }
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                if (failure != null) {
                    TextView statusView = activity.statusView;
                    if (statusView != null) {
                        statusView.setText("Abre Ajustes de Android → Instalar aplicaciones desconocidas → IxteRen para dar permiso.");
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                }
                return result;
            default:
                Thread updateThread = activity.updateThread;
                boolean running = false;
                // A thread that exists but has finished counts as not running, so a new check can
                // start.
                if (updateThread != null && updateThread.isAlive()) {
                    running = true;
                }
                if (!running) {
                    View checkButton = activity.checkButton;
                    if (checkButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("check");
                        throw null;
                    }
                    // The check button is disabled and the status text is set before the thread
                    // starts. Both views must be assigned, or Kotlin's uninitialized-property
                    // exception is thrown.
                    checkButton.setEnabled(false);
                    TextView statusView = activity.statusView;
                    if (statusView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    statusView.setText("Comprobando la versión y preparando la descarga…");
                    Runnable task = new DeferredTask(11, activity);
                    Thread checkThread = new Thread(task);
                    checkThread.start();
                    // Storing the started thread makes later invocations see it alive and do
                    // nothing.
                    activity.updateThread = checkThread;
                }
                return result;
        }
    }
}
