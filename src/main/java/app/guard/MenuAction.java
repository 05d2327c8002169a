/*
 * Runs one numbered action on behalf of the main activity. Each instance pairs an activity with an
 * action code, and run() switches on that code. Depending on the code, it opens another activity
 * or a system settings page, rebuilds the current screen as a submenu, shows a confirmation
 * dialog, or writes a stored consent choice. Submenu buttons are wired to new MenuAction and
 * ScreenActionRunnable instances, so pressing one feeds a fresh code back into this kind of
 * switch. Codes 0 through 28 each have a case, and any other value falls to the battery saver
 * settings page.
 */
package app.guard;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.jalnobex.app.AccountsActivity;
import com.jalnobex.app.ActivationActivity;
import com.jalnobex.app.MainActivity;
import com.jalnobex.app.SocialNotificationGuard;
import com.jalnobex.app.StartupActivity;

/** Runs one of the main screen's actions, selected by its number. */
public final class MenuAction implements Runnable {
  /**
   * Fixed at construction; the same instance always performs the same branch each time it runs.
   */
  public final int action;
  public final MainActivity activity;

  public MenuAction(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (action) {
      case 2:
        activity.finish();
        return;
      case 3:
        {
          activity.startActivity(new Intent(activity, ActivationActivity.class));
          return;
        }
      case 1:
        {
          // Rebuilds the current screen as the tools submenu. hintView is cleared after
          // setupScreen, and only the first button passes true for the flag that every other
          // button passes as false.
          activity.setupScreen("tools", "Más ayudas", "Elige la tarea que necesitas.");
          activity.hintView = null;
          activity.addButton(
              "Avisos de mensajes", true, new MenuAction(activity, 26));
          activity.addButton("Revisar un texto de otra app", false, new ScreenActionRunnable(activity, 2));
          activity.addButton(
              "Me están llamando", false, new MenuAction(activity, 5));
          activity.addButton("Me piden dinero", false, new ScreenActionRunnable(activity, 3));
          activity.addButton("Contacto de confianza", false, new ScreenActionRunnable(activity, 4));
          activity.addButton(
              "Espacio y batería", false, new MenuAction(activity, 11));
          activity.addButton(
              "Comprobar mi Escudo y batería", false, new MenuAction(activity, 14));
          activity.addButton("Preparar mensajes y reinicios", false, new ScreenActionRunnable(activity, 5));
          activity.addButton("Filtro de llamadas", false, new ScreenActionRunnable(activity, 6));
          activity.addButton("Revisar un mensaje o archivo", false, new ScreenActionRunnable(activity, 7));
          activity.addButton("Pausa y verifica · dinero e identidad", false, new MenuAction(activity, 27));
          activity.addButton("Revisión al reiniciar", false, new MenuAction(activity, 28));
          activity.addButton("Si ya ha ocurrido", false, new ScreenActionRunnable(activity, 0));
          activity.addButton("Ajustes y administración", false, new ScreenActionRunnable(activity, 1));
          return;
        }
      case 0:
        {
          activity.startActivity(new Intent(activity, AccountsActivity.class));
          return;
        }
      case 4:
        {
          activity.ensureUnlocked();
          return;
        }
      case 5:
        MainActivity.showCallHelpScreen(activity);
        return;
      case 6:
        {
          // Negative buttons given a null listener only dismiss the dialog, so code 0 of
          // DialogClickAction is reached only through Continuar.
          new SecureAlertBuilder(activity)
              .setTitle("Filtrar también números de tu agenda")
              .setMessage(
                  "Android necesita el permiso de Contactos para entregar esas llamadas al filtro. Esta versión no consulta ni copia tu agenda y procesa sus revisiones en este teléfono. Puedes continuar sin concederlo, pero los contactos quedarán fuera del filtrado.")
              .setNegativeButton("Ahora no", null)
              .setPositiveButton("Continuar", new DialogClickAction(activity, 0))
              .show();
          return;
        }
      case 7:
        {
          activity.startActivity(
              new Intent(
                  "android.settings.APPLICATION_DETAILS_SETTINGS",
                  Uri.parse("package:" + activity.getPackageName())));
          return;
        }
      case 8:
        {
          // On API 33 and later without the permission, an explanation dialog comes first.
          // Otherwise the app notification settings open directly.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            new SecureAlertBuilder(activity)
                .setTitle("Avisos de Génesis")
                .setMessage(
                    "Podrás recibir un aviso cuando Génesis solicite bloquear una llamada de tu lista y enviar una notificación de prueba. Los avisos no muestran nombres ni números.")
                .setNegativeButton("Ahora no", null)
                .setPositiveButton("Continuar", new DialogClickAction(activity, 1))
                .show();
          } else {
            // Reached below API 33, or when the notification permission is already granted; case 9
            // opens this same page without that check.
            activity.startActivity(
                new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
          }
          return;
        }
      case 9:
        {
          activity.startActivity(
              new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                  .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
          return;
        }
      case 10:
        {
          // The toast text is chosen by the boolean that postBlockNotification returns; true gives
          // the success text and false gives the text that points to the permission and channel
          // settings.
          activity.toast(
              GuardUtils.postBlockNotification(activity, true)
                  ? "Prueba solicitada a Android. Desliza desde arriba para comprobar si aparece. No molestar puede silenciarla."
                  : "No se pudo enviar. Comprueba el permiso y el canal Avisos de bloqueo en Ajustes de notificaciones.");
          return;
        }
      case 11:
        {
          activity.showStorageScreen();
          return;
        }
      case 12:
        {
          // Built before the dialog and wrapped in UnlinkClickListener with code 1 as the
          // positive-button listener; Cancelar passes null, which only dismisses the dialog.
          Runnable clearAction = new ScreenActionRunnable(activity, 18);
          new AlertDialog.Builder(activity)
              .setTitle("¿Limpiar la caché web de Vobix?")
              .setMessage(
                  "Se retirarán copias temporales de páginas e imágenes que se pueden descargar de nuevo. No se borrarán conversaciones, claves, archivos descargados ni fotos pendientes de envío. Tampoco se tocarán otras apps.\n\nLa siguiente carga puede gastar datos. El espacio recuperado puede ser pequeño o cero.")
              .setNegativeButton("Cancelar", null)
              .setPositiveButton(
                  "Limpiar caché web", new UnlinkClickListener(1, clearAction))
              .show();
          return;
        }
      case 13:
        {
          // Not every device provides the internal storage settings screen, so a missing activity
          // falls back to the general settings page. The fallback itself is not caught.
          try {
            activity.startActivity(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"));
          } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent("android.settings.SETTINGS"));
          }
          return;
        }
      case 14:
        {
          activity.showStatusScreen();
          return;
        }
      case 15:
        {
          // Without admin unlock, this only requests access with the "admin" argument and shows no
          // dialog. The deletion confirmation appears only when already unlocked, and its Borrar
          // button carries DialogClickAction code 2.
          if (!activity.isAdminUnlocked()) activity.requestAdminAccess("admin");
          else
            new SecureAlertBuilder(activity)
                .setTitle("Borrar los resúmenes locales")
                .setMessage(
                    "Se eliminarán las revisiones guardadas en este teléfono. Las exportaciones anteriores no se borran.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Borrar", new DialogClickAction(activity, 2))
                .show();
          return;
        }
      case 16:
        {
          // Opening this menu first clears the admin unlock flag and sets its expiry time to zero,
          // before the screen and its buttons are built.
          activity.adminUnlocked = false;
          activity.adminUntilMs = 0L;
          activity.setupScreen("more", "Más opciones", "Herramientas y configuración adicional.");
          activity.hintView = null;
          activity.addButton("Voz privada · laboratorio", false, new ScreenActionRunnable(activity, 8));
          activity.addButton("Mis revisiones guardadas", false, new ScreenActionRunnable(activity, 10));
          activity.addButton(
              "Estado y privacidad del teléfono", false, new ScreenActionRunnable(activity, 11));
          activity.addButton("Administrar este teléfono", false, new ScreenActionRunnable(activity, 12));
          activity.addButton("Ayuda y propuestas", false, new ScreenActionRunnable(activity, 13));
          return;
        }
      case 17:
        {
          activity.showAttentionScreen();
          return;
        }
      case 18:
        {
          try {
            // Same fallback as case 13: a missing sound settings screen leads to the general
            // settings page.
            activity.startActivity(new Intent("android.settings.SOUND_SETTINGS"));
          } catch (ActivityNotFoundException ignored) {
            activity.startActivity(new Intent("android.settings.SETTINGS"));
          }
          return;
        }
      case 19:
        {
          // commit() writes synchronously and reports success. The listener settings page and its
          // hint open only after consent-v1 has been stored as true; on failure, only the error
          // toast is shown.
          if (!SocialNotificationGuard.getSettings(activity)
              .edit()
              .putBoolean("consent-v1", true)
              .commit()) activity.toast("No se pudo guardar tu elección.");
          else {
            activity.startActivity(
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            activity.toast(
                "Busca Génesis · avisos de mensajes y decide si quieres permitir el acceso.");
          }
          return;
        }
      case 20:
        {
          activity.openSettings("android.intent.action.POWER_USAGE_SUMMARY");
          return;
        }
      case 21:
        {
          // Opens the same page and hint as case 19 but writes no consent value.
          activity.startActivity(
              new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
          activity.toast(
              "Busca Génesis · avisos de mensajes y decide si quieres permitir el acceso.");
          return;
        }
      case 22:
        {
          // Stores consent-v1 as false and refreshes the social screen only when the write
          // succeeded.
          if (!SocialNotificationGuard.getSettings(activity)
              .edit()
              .putBoolean("consent-v1", false)
              .commit()) activity.toast("No se pudo guardar tu elección.");
          else activity.showSocialScreen();
          return;
        }
      case 23:
        {
          // Three outcomes. A failed consent write shows an error toast. A successful write with
          // the listener not yet enabled sends the user to the listener settings. Otherwise the
          // social screen is shown again.
          if (!SocialNotificationGuard.setSmsConsent(activity, true))
            activity.toast(
                "No se pudo autorizar. Comprueba que este dispositivo tenga una app predeterminada para SMS.");
          else if (!SocialNotificationGuard.isListenerEnabled(activity)) {
            activity.startActivity(
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            activity.toast(
                "Busca Génesis · avisos de mensajes y decide si quieres permitir el acceso.");
          } else activity.showSocialScreen();
          return;
        }
      case 24:
        {
          // Withdrawing consent mirrors case 22: the screen refreshes only after a successful
          // write.
          if (!SocialNotificationGuard.setSmsConsent(activity, false))
            activity.toast("No se pudo guardar la elección.");
          else activity.showSocialScreen();
          return;
        }
      case 25:
        {
          // On API 33 and later without the notification permission, this asks for it with request
          // code 66 and returns, so the channel page does not open on this run. The permission
          // result reaches the activity tagged with 66.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
              activity.requestPermissions(
                  new String[] {"android.permission.POST_NOTIFICATIONS"}, 66);
              return;
            }
          }
          // Reached below API 33, or once the permission is granted. The extras target one channel
          // of this app's notifications instead of the app-wide page.
          activity.startActivity(
              new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                  .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())
                  .putExtra(
                      "android.provider.extra.CHANNEL_ID",
                      "genesis-social-warnings"));
          return;
        }
      case 26:
        {
          activity.showSocialScreen();
          return;
        }
      case 27:
        {
          // Builds the identity and money check submenu the same way case 1 builds the tools menu.
          // Its Me están llamando button reuses case 5.
          activity.setupScreen(
              "trust-tools",
              "Comprueba la petición",
              "Una foto o una voz no bastan para verificar a una persona.");
          activity.hintView = null;
          activity.addButton(
              "Génesis Verifica · preguntar a mi contacto",
              true,
              new ScreenActionRunnable(activity, 28));
          activity.addButton("Revisar una petición de dinero", false, new ScreenActionRunnable(activity, 3));
          activity.addButton("Me están llamando", false, new MenuAction(activity, 5));
          activity.addButton(
              "Contacto de confianza", false, new ScreenActionRunnable(activity, 29));
          return;
        }
      case 28:
        {
          activity.startActivity(new Intent(activity, StartupActivity.class));
          return;
        }
      default:
        // Covers every code outside 0 to 28, so an unknown code opens battery saver settings
        // instead of failing.
        activity.openSettings("android.settings.BATTERY_SAVER_SETTINGS");
        return;
    }
  }
}
