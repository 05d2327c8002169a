/*
 * Button action for the tools screen. Codes 0 to 4 open a system settings page, 5 closes the
 * screen, 6 starts a single-file pick, and any other code opens privacy settings.
 */
package app.guard;

import android.content.Intent;
import android.provider.Settings;

import com.jalnobex.app.GuardToolsActivity;

public final class SettingsLauncher implements Runnable {

  public final int action;

  public final GuardToolsActivity activity;

  public SettingsLauncher(GuardToolsActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0 : activity.openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS); break;
      case 1 : activity.openSettings(Settings.ACTION_INPUT_METHOD_SETTINGS); break;
      case 2 : activity.openSettings(Settings.ACTION_APPLICATION_SETTINGS); break;
      case 3 : activity.openSettings(Settings.ACTION_WIFI_SETTINGS); break;
      case 4 : activity.openSettings(Settings.ACTION_BLUETOOTH_SETTINGS); break;
      case 5 : activity.finish(); break;
      case 6 : {
  // Cancels any pending scan before a new pick is requested.
  activity.cancelPendingScan();
  activity.statusView.setText("Elige un archivo para una revisión limitada.");
  Intent pickIntent =
      new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
  pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
  try {
    // The flag is set before launching and reset if no picker can start, such as on
    // ActivityNotFoundException. The pick result returns under request code 760.
    activity.filePickerActive = true;
    activity.startActivityForResult(pickIntent, 760);
  } catch (RuntimeException e) {
    activity.filePickerActive = false;
    activity.statusView.setText("No se pudo abrir el selector de archivos.");
  }
} break;
      default : activity.openSettings(Settings.ACTION_PRIVACY_SETTINGS); break;
    }
  }
}
