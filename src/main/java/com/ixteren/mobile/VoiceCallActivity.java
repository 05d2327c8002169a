/*
 * A MainActivity variant whose isCallScreen and isVoiceOnly overrides both return true, values
 * fixed once in its constructor.
 */
package com.ixteren.mobile;

public final class VoiceCallActivity extends MainActivity {

    public final boolean callScreen;

    public final boolean voiceOnly;

    public VoiceCallActivity() {
        this.callScreen = true;
        this.voiceOnly = true;
    }

    @Override
    public final boolean isCallScreen() {
        return this.callScreen;
    }

    @Override
    public final boolean isVoiceOnly() {
        return this.voiceOnly;
    }
}
