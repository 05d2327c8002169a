package com.jalnobex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.guard.ActivationAction;
import app.guard.BaseGuardActivity;

/**
 * "Preparar mensajes y reinicios": message warnings, notices, the startup review, the call filter
 * and the screen lock, one step per page. Each button runs an ActivationAction.
 */
public final class ExtendedActivationActivity extends BaseGuardActivity {
    public static final int LAST_STEP = 6;

    public int step = 1;
    /** Set just before the device-credential check (request 64) is launched. */
    public boolean awaitingUnlock;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) step = savedInstanceState.getInt("step", 1);
        showStep();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
    }

    @Override public final void onResume() {
        super.onResume();
        // Coming back from Android's settings: show the new state.
        showStep();
    }

    public final void showStep() {
        if (step < 1 || step > LAST_STEP) step = 1;
        buildLayout("Preparar mensajes y reinicios", "Paso " + step + " de " + LAST_STEP + ". Puedes saltar cualquier paso y volver más tarde.");
        switch (step) {
            case 1:
                addTextView("Avisos de mensajes: Escudo lee en este teléfono las notificaciones de Instagram, Facebook y Messenger y te avisa si parecen una estafa. No envía nada fuera del teléfono.", 17);
                addTextView(SocialNotificationGuard.isListenerEnabled(this) ? "Acceso a notificaciones: concedido." : "Acceso a notificaciones: sin conceder.", 15);
                addOptionButton("Aceptar y abrir el acceso a notificaciones", true, new ActivationAction(this, 11));
                addOptionButton("Incluir también mi app de SMS", false, new ActivationAction(this, 2));
                addOptionButton("Abrir el acceso a notificaciones", false, new ActivationAction(this, 1));
                break;
            case 2:
                // canPostWarnings is false while the warning channel does not exist.
                SocialNotificationGuard.createWarningChannel(this);
                addTextView(SocialNotificationGuard.canPostWarnings(this) ? "Avisos de Escudo: permitidos." : "Avisos de Escudo: desactivados.", 17);
                addOptionButton("Permitir avisos", true, new ActivationAction(this, 3));
                break;
            case 3:
                addTextView("Revisión al reiniciar: tras un reinicio o una actualización, Escudo comprueba sus permisos y te avisa si falta alguno.", 17);
                addOptionButton("Activar revisión al reiniciar", true, new ActivationAction(this, 8));
                break;
            case 4:
                addTextView(ActivationActivity.describeStatus(this), 17);
                addOptionButton("Permitir el filtro de llamadas", true, new ActivationAction(this, 4));
                addOptionButton("Permitir Contactos", false, new ActivationAction(this, 5));
                break;
            case 5:
                addTextView("Confirma el bloqueo de pantalla de este teléfono.", 17);
                addOptionButton("Confirmar con mi bloqueo", true, new ActivationAction(this, 7));
                break;
            default:
                addTextView("Listo. Revisa ahora tus cuentas: número, correo y redes.", 17);
                addOptionButton("Mis cuentas", true, new ActivationAction(this, 9));
                addOptionButton("Ajustes de la app", false, new ActivationAction(this, 6));
                addOptionButton("Empezar de nuevo", false, new ActivationAction(this, 12));
                addOptionButton("Terminar", false, new ActivationAction(this, 10));
                return;
        }
        addOptionButton("Siguiente", false, new ActivationAction(this, 0));
        addOptionButton("Terminar", false, new ActivationAction(this, 10));
    }

    public final void advanceStep() {
        step = Math.min(step + 1, LAST_STEP);
        showStep();
    }

    public final void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    public final void openNotificationListenerSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (RuntimeException e) {
            openAppSettings();
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 64) {
            boolean confirmed = awaitingUnlock && resultCode == RESULT_OK;
            awaitingUnlock = false;
            if (confirmed) {
                advanceStep();
                return;
            }
            showToast("No se ha confirmado el bloqueo.");
        }
        showStep();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 62 contacts, 63 notifications.
        showStep();
    }
}
