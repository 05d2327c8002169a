/*
 * Builds a ChallengeInfo from the request form's four text fields, shows it in a confirmation
 * dialog, and on accept hands the same object to a DialogActionListener of kind 2.
 */
package actions;

import android.widget.EditText;

import com.jalnobex.app.FamilyActivity;

import app.challenge.ChallengeInfo;
import app.guard.DialogActionListener;
import app.guard.GuardUtils;
import app.guard.SecureAlertBuilder;

/**
 * "Revisar antes de compartir" on the request form (kind 1): checks the four fields with the
 * form's limits and asks for confirmation; the accept button signs the request (TaskRunnable 9
 * through DialogActionListener 2).
 */
public final class SubmitRequestListener implements Runnable {
    public final FamilyActivity activity;
    public final EditText from;
    public final EditText to;
    public final EditText amount;
    public final EditText reason;
    /**
     * run treats every kind the same, because its switch has only a default branch.
     */
    public final int kind;

    public SubmitRequestListener(FamilyActivity activity, EditText from, EditText to, EditText amount, EditText reason, int kind) {
        this.activity = activity;
        this.from = from;
        this.to = to;
        this.amount = amount;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                // Each field goes through GuardUtils.checkText with its own limit (from 80, to
                // 120, amount 40, reason 240). The dialog text and the accept action both use
                // these checked values, not the raw input.
                ChallengeInfo info = new ChallengeInfo(GuardUtils.checkText(from.getText().toString(), 80),
                        GuardUtils.checkText(to.getText().toString(), 120), GuardUtils.checkText(amount.getText().toString(), 40),
                        GuardUtils.checkText(reason.getText().toString(), 240));
                new SecureAlertBuilder(activity).setTitle("Revisa la petición")
                        .setMessage(info.describe() + "\n\nTu contacto verá exactamente estos datos.")
                        .setNegativeButton("Cambiar", null)
                        .setPositiveButton("Preparar petición", new DialogActionListener(activity, info, 2)).show();
                break;
        }
    }
}
