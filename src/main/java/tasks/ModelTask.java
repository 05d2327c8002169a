/*
 * Runs voice-wake work off the main thread. Kind 10 closes up to two Vosk models; every other kind
 * resolves a spoken command. Resolving registers the event with VoiceRegistry, builds a JSON body
 * and posts it to /api/voice/call with the session token, then hands the reply to the main handler
 * to be spoken. The registry is checked before the request and again before speaking, so an event
 * that is no longer current makes no call and is not spoken.
 */
package tasks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.ixteren.mobile.AbrazoWakeService;

import core.AppServices;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;

import settings.VoiceWakeSettings;

import voice.CommandEvent;
import voice.ReadyCallback;
import voice.SpeakCallback;
import voice.Speaker;
import voice.VoiceRegistry;

/**
 * Wake-service work on its executor. Kind 10 closes the models it no longer uses; kind 11
 * resolves a spoken order: asks the app server for the call (help goes to the chosen relative,
 * with a location fix when that is ticked) and speaks the outcome.
 */
public final class ModelTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public ModelTask(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                Model call = (Model) target;
                Model main = (Model) argument;
                if (call != null) call.close();
                // The main != call test keeps one model that serves both roles from being closed
                // twice; in that case only call.close runs.
                if (main != null && main != call) main.close();
                return;
            }
            default:
                resolve((AbrazoWakeService) target, (CommandEvent) argument);
                return;
        }
    }

    private static void resolve(final AbrazoWakeService service, final CommandEvent event) {
        VoiceRegistry registry = VoiceRegistry.instance;
        registry.begin(event);
        String reply;
        try {
            JSONObject command = event.command;
            boolean help = "help".equals(command.optString("action"));
            // Help always asks for a video call, whatever the video flag says.
            boolean video = help || command.optBoolean("video");
            String name = command.optString("name");
            // Help without a name goes to the relative chosen on the setup screen.
            if (name.isEmpty()) name = VoiceWakeSettings.getHelpContact(service);
            // With neither a spoken name nor a chosen relative, the reply asks for one to be set
            // and no request is sent.
            if (name.isEmpty()) {
                reply = "Falta elegir el familiar para pedir ayuda. Ábrelo en Abrazo por voz.";
            } else {
                JSONObject body = new JSONObject()
                        .put("chat", event.turn.chatId)
                        .put("name", name)
                        .put("video", video)
                        .put("help", help);
                // Location is added only for help, only when sharing is ticked for the current
                // chat, and only when a last-known fix exists; otherwise the body has no location
                // key.
                if (help && VoiceWakeSettings.isLocationShareEnabled(service)) {
                    Location fix = lastLocation(service);
                    if (fix != null) {
                        body.put("location", new JSONObject().put("lat", fix.getLatitude())
                                .put("lng", fix.getLongitude()).put("accuracy", fix.getAccuracy()).put("time", fix.getTime()));
                    }
                }
                // Stopped meanwhile: no call goes out.
                if (!registry.isCurrent(event)) return;
                JSONObject answer = AppServices.request("POST", "/api/voice/call", AppServices.sessionToken(service), body);
                // A failed answer gives the same retry message as a JSON error.
                reply = AppServices.isSuccess(answer)
                        ? (video ? "Pido una videollamada a " : "Pido una llamada a ") + name + "."
                        : "No se pudo pedir la llamada. Inténtalo de nuevo.";
            }
        } catch (JSONException impossible) {
            reply = "No se pudo pedir la llamada. Inténtalo de nuevo.";
        }
        // A stale event returns here without calling end and without speaking.
        if (!registry.isCurrent(event)) return;
        registry.end(event);
        final String spoken = reply;
        // Speaking runs on the main handler. A destroyed service drops it. When no speaker exists,
        // one is made with a ReadyCallback and stored on the service before use.
        service.mainHandler.post(() -> {
            if (service.getDestroyed()) return;
            Speaker speaker = service.getSpeaker();
            if (speaker == null) {
                speaker = new Speaker(service, new ReadyCallback(service, 0));
                service.setSpeaker(speaker);
            }
            try {
                speaker.speak(new JSONObject().put("action", "speak").put("text", spoken).put("language", "es"),
                        new SpeakCallback(service, 1, event));
            } catch (JSONException impossible) {
                // put never fails with these values.
            }
        });
    }

    private static Location lastLocation(AbrazoWakeService service) {
        // Either fine or coarse permission is enough; with neither, no location is read.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = service.getSystemService(LocationManager.class);
        Location best = null;
        // Among the enabled providers' last-known fixes, the newest by getTime wins. For example,
        // a fix at time 5000 beats one at 3000. No providers or no fixes give null.
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
        }
        return best;
    }
}
