package crypto;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import kotlin.jvm.functions.Function1;

/**
 * Small helpers of the bridge: the page's generated images (base64, PNG or JPEG) and the system
 * screens behind the tracker page's controls.
 */
public final class Encryptor {
    private Encryptor() {
    }

    // Decodes a base64 image, with or without a data: prefix; only PNG and JPEG are accepted.
    public static byte[] decode(String data, String mimeType) {
        if (!"image/png".equals(mimeType) && !"image/jpeg".equals(mimeType)) {
            throw new IllegalArgumentException("Tipo de imagen no admitido");
        }
        int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
        byte[] bytes = Base64.decode(comma >= 0 ? data.substring(comma + 1) : data, Base64.DEFAULT);
        if (bytes.length == 0) {
            throw new IllegalArgumentException("Imagen vacía");
        }
        return bytes;
    }

    // Opens the settings screen for a tracker control through opener; returns the screen opened,
    // or null when there is none for that control or it could not open.
    public static String lookup(String control, Function1 opener) {
        String action;
        switch (control == null ? "" : control) {
            case "bluetooth":
                action = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            case "location":
                action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                break;
            case "trackers":
            case "safety":
                action = "android.settings.SAFETY_CENTER";
                break;
            default:
                return null;
        }
        try {
            opener.invoke(new Intent(action));
            return control;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
