package app.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.jalnobex.app.MainActivity;

/**
 * Saves a switch or checkbox change. Kind 0 marks an account step with the current date (key in
 * "genesis-account-checks"), 1 is a local option of the admin screen (key), 2 is the blocked-list
 * "enabled" switch (value: the list's SpeechSessionState, whose source holds its preferences).
 * Kinds 1 and 2 save only while the admin unlock is valid.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Context activity;
    public final Object value;
    public final int kind;

    public CheckChangeListener(Context activity, Object value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (kind == 0) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("genesis-account-checks", Context.MODE_PRIVATE).edit();
            if (checked) editor.putLong((String) value, System.currentTimeMillis());
            else editor.remove((String) value);
            editor.apply();
            return;
        }
        MainActivity main = (MainActivity) activity;
        if (!main.isAdminUnlocked()) {
            main.toast("El acceso de administración ha caducado.");
            main.showHomeScreen();
            return;
        }
        SharedPreferences prefs = kind == 1 ? main.localSettings
                : (SharedPreferences) ((SpeechSessionState) value).source;
        String key = kind == 1 ? (String) value : "enabled";
        if (!prefs.edit().putBoolean(key, checked).commit()) {
            main.toast("No se pudo guardar tu elección.");
        }
    }
}
