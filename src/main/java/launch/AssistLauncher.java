package launch;

import android.content.Context;
import android.content.Intent;

import com.ixteren.mobile.VoiceWakeSetupActivity;

/** The assistant gesture opens Abrazo por voz. */
public final class AssistLauncher {
    private AssistLauncher() {
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, VoiceWakeSetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException notAllowed) {
            // Not allowed from the lock screen on this phone: nothing opens.
        }
    }
}
