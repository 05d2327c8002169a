package app.actions;

/**
 * The call platform that may take over in-call routing from AudioRouteManager (CallManager, the
 * Telecom side). setSpeakerEnabled answers null when it has no answered call to route.
 */
public interface AudioPlatform {
    Boolean setSpeakerEnabled(boolean speaker);

    boolean hasAlternateEndpoint();

    /** The route of the answered call as reported by the platform, or null without one. */
    String getActiveCallRoute();
}
