/*
 * Shows the startup review state stored in the "genesis-startup-review" preferences and rebuilds
 * the whole screen on create, on resume and after a permission result. Each button hands
 * StartupActionRunnable this activity and a numbered action, 0 to 6. A manual review runs
 * TaskRunnable on a background thread, guarded by the reviewRunning flag.
 */
package com.jalnobex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.DateFormat;
import java.util.Date;

import tasks.TaskRunnable;

import app.guard.BaseGuardActivity;
import app.guard.GuardUtils;
import app.guard.StartupActionRunnable;

/** Screen for the local startup review. */
public final class StartupActivity extends BaseGuardActivity {
  /**
   * Prevents startManualReview from starting a second thread and switches the review button to its
   * in-progress label.
   */
  public boolean reviewRunning;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The startup channel is prepared before the first render, which also reads whether startup
    // notices are allowed.
    GuardUtils.createStartupChannel(this);
    refreshScreen();
  }

  @Override public final void onResume() {
    super.onResume();
    refreshScreen();
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    refreshScreen();
  }

  /**
   * Every call rebuilds the screen from stored preferences, so it always reflects the latest
   * review saved by background work.
   */
  public final void refreshScreen() {
    buildLayout("Revisión al reiniciar", "Una comprobación local de los ajustes de Escudo.");
    SharedPreferences prefs = getSharedPreferences("genesis-startup-review", MODE_PRIVATE);
    boolean enabled = prefs.getBoolean("enabled", false);
    addTextView(enabled
        ? "Revisión automática: elegida. Android decide cuándo permite ejecutarla."
        : "Revisión automática: desactivada.", 17);
    addTextView("Comprueba el bloqueo de pantalla, los permisos de mensajes, avisos, filtro de llamadas y cambios de contactos. En Android 11 o posterior también consulta si Android registró un fallo reciente de Escudo.", 16);
    addTextView("Puede preparar sus canales de avisos y solicitar reconectar su servicio autorizado, con hasta 3 reintentos espaciados si Android lo permite. Conserva tus elecciones y no vuelve a pedir permisos por un reinicio. Los permisos y otros ajustes los corriges tú en Android. No inspecciona todo el teléfono, no detecta todos los virus y no repara el sistema.", 16);
    if (!enabled) {
      // Exactly one of the enable and disable buttons appears, chosen by the stored "enabled"
      // flag.
      addOptionButton("Activar revisión al reiniciar", true, new StartupActionRunnable(this, 0));
    } else {
      addOptionButton("Desactivar revisión automática", false, new StartupActionRunnable(this, 1));
    }
    addOptionButton(reviewRunning ? "Revisando…" : "Revisar ahora", true,
        new StartupActionRunnable(this, 2));
    // A stored time of zero means no review has run yet, so neither the report nor the source is
    // shown.
    long when = prefs.getLong("when", 0L);
    if (when > 0L) {
      addTextView("Última revisión: " + DateFormat
          .getDateTimeInstance().format(new Date(when))
          + " · " + prefs.getString("source", "")
          + " (hora del teléfono)", 14);
      addTextView(prefs.getString("report", "Sin informe disponible."), 16);
    } else {
      addTextView("Todavía no se ha realizado una revisión.", 16);
    }
    // The recovery note appears only when a non-empty value has been stored.
    String recovery = prefs.getString("recovery", "");
    if (!recovery.isEmpty()) {
      addTextView("Recuperación de avisos: " + recovery, 16);
    }
    addTextView(GuardUtils.canNotifyStartup(this)
        ? "Android permite avisos de esta revisión."
        : "Los avisos de esta revisión no están permitidos. El resultado queda dentro de Escudo.", 15);
    addOptionButton("Revisar permisos de Escudo", false, new StartupActionRunnable(this, 3));
    addOptionButton("Ajustes del bloqueo de pantalla", false, new StartupActionRunnable(this, 4));
    // The button to allow startup notices is offered only when they are currently not allowed.
    if (!GuardUtils.canNotifyStartup(this)) {
      addOptionButton("Permitir avisos de revisión", false, new StartupActionRunnable(this, 5));
    }
    addTextView("Si Android restringe Escudo, la app está forzada a detenerse o todavía no has desbloqueado el teléfono, la revisión puede retrasarse o no ejecutarse. No funciona antes de que Android arranque. No usa internet ni IA de pago.", 14);
    addOptionButton("Volver a Escudo", false, new StartupActionRunnable(this, 6));
  }

  /**
   * The flag is set and the screen redrawn before the thread starts, so the button shows the
   * in-progress label at once and repeated taps return early.
   */
  public final void startManualReview() {
    if (reviewRunning) {
      return;
    }
    reviewRunning = true;
    refreshScreen();
    Context appContext = getApplicationContext();
    // The thread receives both this activity and the application context along with task code 15.
    new Thread(new TaskRunnable(this, 15, appContext), "genesis-manual-review").start();
  }
}
