/*
 * Builds, in code, a scrolling settings screen for app updates: an auto-update switch, an
 * install-permission button, a status line and a manual check button, each wired to handlers from
 * app.actions. onCreate first relaunches any pending install confirmation intent, then lays out
 * the views and asks UpdateManager to schedule checks. The static currentActivity is set in
 * onResume and cleared in onPause, so other components such as AppUpdateReceiver reach the screen
 * only while it is in front. runCheck is meant for a background thread and hands its result back
 * through runOnUiThread.
 */
package com.ixteren.mobile;

import app.actions.CheckedChangeHandler;
import app.actions.ClickHandler;
import app.actions.InsetsPaddingListener;
import app.actions.PackageIntentUtil;
import app.actions.UpdateCheckCallable;
import app.actions.UpdateManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class AppUpdateActivity extends Activity {
    /**
     * Weak so a paused or destroyed screen can still be garbage collected; null or cleared
     * whenever no instance is resumed.
     */
    public static WeakReference currentActivity;
    public Button checkButton;
    public Button permissionButton;
    public TextView statusView;
    /**
     * Interrupted in onDestroy; while it is alive, onResume leaves the status text alone.
     */
    public Thread updateThread;

    public static final Button addButton(AppUpdateActivity activity, LinearLayout root, String text, Function0 block) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        // 48 dp converted to pixels and truncated; at density 2.75 this gives 132 px.
        button.setMinimumHeight((int) (48 * button.getResources().getDisplayMetrics().density));
        button.setOnClickListener(new ClickHandler(0, block));
        root.addView(button);
        return button;
    }

    public static final TextView addTextView(AppUpdateActivity activity, int padding, String text, float size) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(Color.rgb(20, 55, 75));
        // Integer division splits the padding between top and bottom; a padding of 55 px gives 27
        // px each, losing one pixel.
        int halfPadding = padding / 2;
        textView.setPadding(0, halfPadding, 0, halfPadding);
        return textView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // API 33 and later read the parcelable through the helper; older releases use the untyped
        // getParcelableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = (Intent) PackageIntentUtil.getConfirmationExtra(getIntent());
        } else {
            intent = (Intent) getIntent().getParcelableExtra("confirmation");
        }
        if (intent != null) {
            // The extra is removed from the activity's own intent so a later onCreate with the
            // same intent does not start the confirmation again; any failure to start it is
            // ignored.
            getIntent().removeExtra("confirmation");
            try {
                startActivity(intent);
            } catch (Throwable ignored) {
            }
        }
        // 20 dp in pixels, e.g. 60 px at density 3.0, used for the outer padding and halved for
        // each text row.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);
        content.setOnApplyWindowInsetsListener(new InsetsPaddingListener(padding));
        // The three UpdateCheckCallable instances differ only by index: 0 for this back button, 1
        // for the permission button, 2 for the manual check.
        addButton(this, content, "‹ Volver al chat", new UpdateCheckCallable(this, 0));
        content.addView(addTextView(this, padding, "Actualizaciones", 24.0f));
        content.addView(addTextView(this, padding, "Las mejoras de diseño y funciones web llegan solas. Para nuevas versiones de Android, IxteRen puede descargar e instalar la actualización con Wi-Fi cuando no uses la app.", 16.0f));
        Switch autoUpdateSwitch = new Switch(this);
        autoUpdateSwitch.setText("Actualizaciones automáticas con Wi-Fi");
        autoUpdateSwitch.setTextSize(16.0f);
        autoUpdateSwitch.setTextColor(Color.rgb(20, 55, 75));
        // The switch starts from the stored setting; CheckedChangeHandler receives later toggles.
        autoUpdateSwitch.setChecked(UpdateManager.isAutoUpdateEnabled(this));
        int halfPadding = padding / 2;
        autoUpdateSwitch.setPadding(0, halfPadding, 0, halfPadding);
        autoUpdateSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        content.addView(autoUpdateSwitch);
        content.addView(addTextView(this, padding, "Da permiso una vez. Algunos teléfonos seguirán pidiendo confirmar cada instalación; si ocurre, recibirás un aviso. Puedes desactivar este modo cuando quieras.", 14.0f));
        this.permissionButton = addButton(this, content, "Permitir actualizaciones de IxteRen", new UpdateCheckCallable(this, 1));
        TextView status = addTextView(this, padding, UpdateManager.getStatus(this), 15.0f);
        content.addView(status);
        this.statusView = status;
        this.checkButton = addButton(this, content, "Comprobar y actualizar", new UpdateCheckCallable(this, 2));
        content.addView(addTextView(this, padding, "La comprobación manual puede usar datos móviles. Solo se aceptan versiones nuevas con la misma firma de IxteRen. Tu cuenta y tus chats permanecen en la app.", 13.0f));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
        // Runs on every creation, including recreation after a configuration change.
        UpdateManager.scheduleUpdateCheck(this);
    }

    /**
     * Runs the manual check on the calling (update) thread, keeps its outcome as the status and
     * shows it on the screen.
     */
    public static void runCheck(final AppUpdateActivity activity) {
        String outcome;
        try {
            outcome = UpdateManager.checkForUpdate(activity, false);
        } catch (Exception failed) {
            // An interrupted check belongs to a closed screen: nothing to show.
            if (failed instanceof InterruptedException) return;
            // Other failures become a message stored with setStatus, so a later onResume shows the
            // same text; a successful outcome is shown but not stored by this method.
            outcome = UpdateManager.failureMessage(failed);
            UpdateManager.setStatus(activity, outcome);
        }
        final String message = outcome;
        // Views may only be touched on the UI thread; the null checks cover a screen whose views
        // were not yet built. The check button is re-enabled after success and failure alike.
        activity.runOnUiThread(() -> {
            if (activity.statusView != null) activity.statusView.setText(message);
            if (activity.checkButton != null) activity.checkButton.setEnabled(true);
        });
    }

    @Override
    public final void onDestroy() {
        Thread thread = this.updateThread;
        if (thread != null) {
            // If the check then throws InterruptedException, runCheck returns without touching the
            // views of this destroyed screen.
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        WeakReference current = currentActivity;
        // Clear only if the reference still points to this instance, so a newer instance that
        // already resumed keeps its registration.
        if ((current != null ? (AppUpdateActivity) current.get() : null) == this) {
            currentActivity = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        currentActivity = new WeakReference(this);
        Button button = this.permissionButton;
        if (button != null) {
            // Re-read on each resume because the user may have granted or revoked the install
            // permission in system settings meanwhile.
            button.setText(getPackageManager().canRequestPackageInstalls() ? "Permiso activado · Revisar" : "Permitir actualizaciones de IxteRen");
        }
        // Only refresh the status text while no update is running.
        if (this.statusView != null) {
            Thread thread = this.updateThread;
            if (thread == null || !thread.isAlive()) {
                TextView status = this.statusView;
                if (status != null) {
                    status.setText(UpdateManager.getStatus(this));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
            }
        }
    }
}
