package settings;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import voice.ChatIdProvider;

/**
 * Abrazo por voz settings, kept in the "abrazo-voice-v1" preferences, and the run-time flags the
 * wake listener reads.
 */
public final class VoiceWakeSettings {
    /** Set while one of the app's own screens is in the foreground: the wake listener pauses. */
    public static volatile boolean appInForeground;
    /** When set, the listener also pauses while the screen is on. */
    public static volatile boolean requireInteractive;
    /** When set, the system recogniser refuses to take the microphone. */
    public static volatile boolean blocked;

    private VoiceWakeSettings() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("abrazo-voice-v1", Context.MODE_PRIVATE);
    }

    /** "3. Activar escucha" switched it on and "Detener escucha" has not switched it off. */
    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    /** A chat is bound: help requests have somewhere to go. */
    public static boolean isConfigured(Context context) {
        return !new ChatIdProvider(context).chatId().isEmpty();
    }

    public static boolean hasMicrophone(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Microphone, and from Android 13 on the notification permission for the listening notice. */
    public static boolean hasPermissions(Context context) {
        return hasMicrophone(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canListen(Context context) {
        return hasPermissions(context) && isConfigured(context);
    }

    public static boolean isAssistantSelected(Context context) {
        RoleManager roles = context.getSystemService(RoleManager.class);
        return roles != null && roles.isRoleHeld(RoleManager.ROLE_ASSISTANT);
    }

    /** Location goes with a spoken help request only when ticked for the current chat. */
    public static boolean isLocationShareEnabled(Context context) {
        SharedPreferences preferences = prefs(context);
        return preferences.getBoolean("share_location", false)
                && preferences.getString("share_location_chat", "").equals(new ChatIdProvider(context).chatId());
    }

    /** The relative called when help is asked for without a name; "" when none was chosen. */
    public static String getHelpContact(Context context) {
        String contact = prefs(context).getString("help_contact", "");
        return contact == null ? "" : contact;
    }
}
