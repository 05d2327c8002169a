package app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixteren.mobile.VoiceWakeSetupActivity;

import settings.VoiceWakeSettings;

/**
 * "Enviar también mi ubicación": kept for the chat it was ticked in, and asks for the location
 * permission when ticked.
 */
public final class LocationShareListener implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox checkBox;
    public final VoiceWakeSetupActivity activity;
    public final String chatId;

    public LocationShareListener(CheckBox checkBox, VoiceWakeSetupActivity activity, String chatId) {
        this.checkBox = checkBox;
        this.activity = activity;
        this.chatId = chatId;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Without a bound chat there is no chat to send the location to.
        if (checked && chatId.isEmpty()) {
            checkBox.setChecked(false);
            if (activity.statusHint != null) {
                activity.statusHint.setText("Abre IxteRen e inicia sesión para elegir esta opción.");
            }
            return;
        }
        VoiceWakeSettings.prefs(activity).edit().putBoolean("share_location", checked)
                .putString("share_location_chat", chatId).apply();
        if (checked && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 73);
        }
    }
}
