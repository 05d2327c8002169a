package com.ixteren.mobile;

import android.content.Intent;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;

import core.AppServices;

import launch.AssistLauncher;

import settings.VoiceWakeSettings;

/**
 * Servicio de interacción de voz de Vobix como asistente del sistema.
 */
public final class AbrazoVoiceInteractionService extends VoiceInteractionService {
    /** Instancia en memoria del servicio activo; nula tras onShutdown. */
    public static AbrazoVoiceInteractionService instance;

    /**
     * Publishes the instance and starts wake listening once the system reports the service ready.
     */
    @Override
    public final void onReady() {
        super.onReady();
        instance = this;
        // No entregar a la sesión ni el contexto de asistencia ni la captura
        // de pantalla.
        setDisabledShowContext(
                VoiceInteractionSession.SHOW_WITH_ASSIST
                        | VoiceInteractionSession.SHOW_WITH_SCREENSHOT);
        // Arranca la escucha de activación en primer plano si procede.
        if (VoiceWakeSettings.isEnabled(this) && VoiceWakeSettings.canListen(this)) {
            // A failed start is swallowed so onReady still completes.
            try { startForegroundService(new Intent(this, AbrazoWakeService.class)); }
            catch (Throwable ignored) {}
        }
    }

    @Override
    public final void onLaunchVoiceAssistFromKeyguard() {
        AssistLauncher.open(this);
    }

    @Override
    public final void onShutdown() {
        // Cleared first so the static reference no longer points at a service that is shutting
        // down.
        instance = null;
        stopService(new Intent(this, AbrazoWakeService.class));
        AppServices.voice.stop();
        super.onShutdown();
    }
}
