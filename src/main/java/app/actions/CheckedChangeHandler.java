/*
 * Switch listener shared by three screens, with kind picking the screen. Kind 0 stores the
 * automatic-update choice in the app_updates preferences and reschedules the update check. Kind 1
 * only tells the user that the guide is out of date. Any other kind turns message review on or off
 * for the private speech screen and then redraws it.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

import com.jalnobex.app.GuardToolsActivity;
import com.jalnobex.app.PrivateSpeechActivity;
import com.ixteren.mobile.AppUpdateActivity;

import app.guard.CodePointFilter;
import app.guard.SpeechSessionState;
import kotlin.jvm.internal.Intrinsics;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Activity activity;

    public CheckedChangeHandler(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                    Context context = (AppUpdateActivity) activity;
                    // apply writes to disk asynchronously, but the in-memory preference already
                    // holds the new value when scheduleUpdateCheck runs.
                    context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putBoolean("automatic", isChecked).apply();
                    UpdateManager.scheduleUpdateCheck(context);
                    return;
                }
            case 1:
                ((GuardToolsActivity) activity).statusView
                        .setText("Cambiaste las opciones. Pulsa Ver los pasos para actualizar la gu\u00eda.");
                return;
            default:
                {
                    PrivateSpeechActivity speechActivity = (PrivateSpeechActivity) activity;
                    SpeechSessionState state = speechActivity.speechState;
                    if (isChecked) {
                        try {
                            // Turning review on needs at least one code point accepted by
                            // CodePointFilter(2); otherwise the thrown message becomes the status
                            // text.
                            if (!state.message.codePoints().anyMatch(new CodePointFilter(2))) {
                                throw new IllegalStateException("Escribe o dicta un mensaje antes de revisarlo.");
                            }
                            // The reviewed copy is a snapshot: assigning a new message later does
                            // not change it.
                            state.reviewedMessage = state.message;
                        } catch (IllegalStateException e) {
                            // The toggle is reset so it does not stay checked after a rejected
                            // review.
                            speechActivity.reviewToggle.setChecked(false);
                            speechActivity.statusView.setText(e.getMessage());
                        }
                    } else {
                        state.reviewedMessage = null;
                    }
                    // Runs for every outcome, accepted or rejected.
                    speechActivity.render();
                    return;
                }
        }
    }
}
