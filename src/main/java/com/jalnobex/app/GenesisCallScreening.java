package com.jalnobex.app;

import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Collections;

import app.guard.GuardUtils;
import app.guard.SpeechSessionState;

/**
 * Blocks an incoming call only when the salted tag of its number is stored. Any failure lets the
 * call through.
 */
public final class GenesisCallScreening extends CallScreeningService {
    @Override public final void onScreenCall(Call.Details details) {
        // Desde API 29 solo se filtran las llamadas entrantes; antes se responde sin bloquear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;
        boolean blocked = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details.getHandle() != null && "tel".equals(details.getHandle().getScheme())) {
                SharedPreferences preferences = getSharedPreferences("genesis-personal-blocks", MODE_PRIVATE);
                final String number = details.getHandle().getSchemeSpecificPart();
                // Without a stored salt, or while the setting is off, no call is blocked.
                final String salt = preferences.getString("salt", null);
                // Las etiquetas guardadas se calculan a partir del número y la sal; hashNumber
                // normaliza el número recibido igual que el guardado.
                if (salt != null && preferences.getBoolean("enabled", false))
                    blocked = preferences.getStringSet("tags", Collections.emptySet())
                        .contains(SpeechSessionState.hashNumber(number, salt));
            }
        } catch (Exception ignored) { }
        // A response is always sent. Blocked calls still appear in the call log and still notify.
        respondToCall(details, new CallScreeningService.CallResponse.Builder()
            .setDisallowCall(blocked).setRejectCall(blocked).setSkipCallLog(false).setSkipNotification(false).build());
        if (blocked) GuardUtils.postBlockNotification(this, false);
    }
}
