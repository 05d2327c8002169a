/*
 * Returns a new VoiceSession bound to this service for each voice interaction session; the args
 * bundle is unused.
 */
package com.ixteren.mobile;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import core.VoiceSession;

public final class AbrazoVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public final VoiceInteractionSession onNewSession(Bundle args) {
        return new VoiceSession(this);
    }
}
