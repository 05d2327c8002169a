package app.guard;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.jalnobex.app.MainActivity;
import com.jalnobex.app.PrivateSpeechActivity;

/** Obsolete input events must never preserve an approval that was not recalculated. */
public final class InputChangeWatcher implements TextWatcher {
    /**
     * 0 is for MainActivity inputs and anything else for PrivateSpeechActivity. A mismatched
     * activity throws ClassCastException.
     */
    public final int kind;
    public final Activity activity;

    public InputChangeWatcher(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void afterTextChanged(Editable s) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                ((MainActivity) activity).lastSummary = null;
                if (((MainActivity) activity).hintView != null) ((MainActivity) activity).hintView.setText("Pulsa Revisar o Comparar para actualizar el resultado.");
                break;

            default: {
                PrivateSpeechActivity speech = (PrivateSpeechActivity) activity;
                speech.stopSpeaking();
                SpeechSessionState state = speech.speechState;
                String text = s.toString();
                // State is reset before the length check, so text over 1000 characters leaves
                // reviewedMessage null and message empty when the exception propagates (the
                // field's LengthFilter of 1000 keeps it from happening).
                state.reviewedMessage = null;
                state.message = "";
                if (text == null || text.length() > 1000) {
                    throw new IllegalArgumentException("El texto supera el límite o no está disponible.");
                }
                state.message = text;
                // Every edit withdraws the review approval until it is given again.
                speech.reviewToggle.setChecked(false);
                speech.render();
                break;
            }
        }
    }
}
