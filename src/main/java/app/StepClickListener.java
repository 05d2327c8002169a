/*
 * Runs the one setup step chosen by kind against the activity it was given. Most steps end by
 * refreshing the screen through StatusUpdater.update. The early returns and the back step skip
 * that refresh.
 */
package app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;

import com.ixteren.mobile.AbrazoWakeService;
import com.ixteren.mobile.VoiceWakeSetupActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import settings.VoiceWakeSettings;

import status.StatusUpdater;

/**
 * The setup screen's steps: 0 choose the help relative, 1 permissions, 2 assistant, 3 start
 * listening, 4 stop listening, 5 back.
 */
public final class StepClickListener implements Function0<Unit> {
    public final VoiceWakeSetupActivity activity;
    public final int kind;

    public StepClickListener(VoiceWakeSetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0: {
                // The field starts with the saved help contact, so the user edits the current name
                // rather than typing it again.
                final EditText name = new EditText(activity);
                name.setHint("Nombre guardado en IxteRen");
                name.setText(VoiceWakeSettings.getHelpContact(activity));
                new AlertDialog.Builder(activity)
                        .setTitle("Familiar para pedir ayuda")
                        .setView(name)
                        .setPositiveButton("Guardar", (dialog, which) -> {
                            // invoke's final refresh runs as soon as the dialog is shown. A new
                            // name therefore appears only through this second refresh, after
                            // "Guardar" stores it trimmed.
                            VoiceWakeSettings.prefs(activity).edit()
                                    .putString("help_contact", name.getText().toString().trim()).apply();
                            StatusUpdater.update(activity);
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
                break;
            }
            case 1:
                // On API 33 and later the notification permission is requested together with the
                // microphone. Request code 71 is what the activity's permission-result callback
                // receives.
                activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                        : new String[]{Manifest.permission.RECORD_AUDIO}, 71);
                break;
            case 2:
                // The assistant role is chosen by the user in the system settings.
                try {
                    // ActivityNotFoundException is a RuntimeException, so a phone without this
                    // settings screen falls back to written directions.
                    activity.startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
                } catch (RuntimeException noScreen) {
                    activity.runtimeStatus.setText("Abre Ajustes > Aplicaciones > Aplicaciones predeterminadas > Asistente y elige ABRAZO360.");
                    return Unit.INSTANCE;
                }
                break;
            case 3:
                // The enabled flag is saved before the checks. It stays on even when missing
                // permissions or a missing chat link stop the service from starting.
                VoiceWakeSettings.setEnabled(activity, true);
                if (!VoiceWakeSettings.hasPermissions(activity)) {
                    activity.runtimeStatus.setText("Primero pulsa 1. Preparar permisos del móvil.");
                    return Unit.INSTANCE;
                }
                if (!VoiceWakeSettings.isConfigured(activity)) {
                    activity.runtimeStatus.setText("Abre IxteRen e inicia sesión para vincular tu chat.");
                    return Unit.INSTANCE;
                }
                activity.startForegroundService(new Intent(activity, AbrazoWakeService.class));
                break;
            case 4:
                // The flag is turned off before stopping, so the saved state is off even if the
                // service was not running.
                VoiceWakeSettings.setEnabled(activity, false);
                activity.stopService(new Intent(activity, AbrazoWakeService.class));
                break;
            default:
                // Kind 5 and any other unlisted kind close the screen without a status refresh.
                activity.finish();
                return Unit.INSTANCE;
        }
        StatusUpdater.update(activity);
        return Unit.INSTANCE;
    }
}
