package core;

import android.content.Context;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;

import launch.AssistLauncher;

/** The assistant session: the assist gesture opens Abrazo por voz and the session ends. */
public final class VoiceSession extends VoiceInteractionSession {
    public VoiceSession(Context context) {
        super(context);
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        AssistLauncher.open(getContext());
        finish();
    }
}
