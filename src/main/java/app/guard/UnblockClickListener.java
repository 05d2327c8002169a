/*
 * Handles a tap on an unblock control. When admin access is not unlocked, it calls ensureUnlocked
 * and stops. Otherwise it shows a confirmation dialog headed by the number, and its Desbloquear
 * button passes the activity, dialogInfo and code 5 to DialogActionListener. The dialog is created
 * rather than shown straight from the builder, so FLAG_SECURE can be set on its window first. On
 * Android 12 and later, the activity's window also goes through hideOverlayWindows before the
 * dialog appears.
 */
package app.guard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.View;

import app.actions.PictureInPictureCompat;
import com.jalnobex.app.MainActivity;

public final class UnblockClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final StringPair dialogInfo;
  public final String number;

  public UnblockClickListener(MainActivity activity, StringPair dialogInfo, String number) {
    this.activity = activity;
    this.dialogInfo = dialogInfo;
    this.number = number;
  }

  @Override
  public final void onClick(View view) {
    if (!activity.isAdminUnlocked()) {
      activity.ensureUnlocked();
      return;
    }

    AlertDialog.Builder dialogBuilder =
        new SecureAlertBuilder(activity).setTitle("¿Desbloquear este número?");

    StringBuilder messageBuilder = new StringBuilder().append(number).append("\n\n");
    // When dialogInfo.second is null, the message says the number cannot be matched, but
    // Desbloquear is still offered.
    Dialog dialog =
        dialogBuilder
            .setMessage(
                messageBuilder
                    .append(
                        dialogInfo.second != null
                            ? "Se quitará de la lista personal de Génesis."
                            : "No se puede mostrar a qué número corresponde. Puedes cancelar y volver a añadir el número en esta pantalla para identificarlo antes de quitarlo.")
                    .toString())
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Desbloquear", new DialogActionListener(activity, dialogInfo, 5))
            .create();

    // Keep the number out of screenshots and screen recordings.
    dialog
        .getWindow()
        .addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        PictureInPictureCompat.hideOverlayWindows(activity.getWindow());

    // show() comes last, so the secure flag and the overlay step are already applied when the
    // window first appears.
    dialog.show();
  }
}
