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

import java.lang.ref.WeakReference;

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
        AppUpdateActivity activity = this.activity;
        Unit result = Unit.INSTANCE;
        switch (kind) {
            case 0:
                WeakReference weakReference = AppUpdateActivity.currentActivity;
                activity.finish();
                return result;
            case 1:
                WeakReference weakReference2 = AppUpdateActivity.currentActivity;
                try {
                    String packageName = activity.getPackageName();
                    // The screen opened is the install-unknown-apps setting for this package only.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + packageName)));
                    outcome = result;
                } catch (Throwable th) {
                    outcome = new Result.Failure(th);
                }
                Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                // Any failure to open it shows the manual settings path instead. An unset status
                // view throws.
                if (failure != null) {
                    TextView textView = activity.statusView;
                    if (textView != null) {
                        textView.setText("Abre Ajustes de Android → Instalar aplicaciones desconocidas → IxteRen para dar permiso.");
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                }
                return result;
            default:
                Thread thread = activity.updateThread;
                boolean z = false;
                // A check starts only when no update thread is alive, so repeated taps do not
                // start a second one.
                if (thread != null && thread.isAlive()) {
                    z = true;
                }
                if (!z) {
                    View view = activity.checkButton;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("check");
                        throw null;
                    }
                    // The button is disabled and the status shown before the thread starts.
                    view.setEnabled(false);
                    TextView textView2 = activity.statusView;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    textView2.setText("Comprobando la versión y preparando la descarga…");
                    Runnable task = new DeferredTask(11, activity);
                    Thread thread2 = new Thread(task);
                    thread2.start();
                    activity.updateThread = thread2;
                }
                return result;
        }
    }
}
