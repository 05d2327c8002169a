package verification;

import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnobex.app.FamilyActivity;

import java.security.PublicKey;

import app.guard.GuardUtils;
import app.task.TaskRunner;

/**
 * "Verificar y vincular" on the family screen (kind 5): the fingerprint must be marked as
 * compared and the contact named; the key is stored (TaskRunner 21) only after the device
 * credential.
 */
public final class VerifyPairingListener implements Runnable {
    public final FamilyActivity activity;
    public final CheckBox compared;
    public final EditText name;
    public final PublicKey peerKey;
    public final int kind;

    public VerifyPairingListener(FamilyActivity activity, CheckBox compared, EditText name, PublicKey peerKey, int kind) {
        this.activity = activity;
        this.compared = compared;
        this.name = name;
        this.peerKey = peerKey;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                if (!compared.isChecked())
                    throw new IllegalArgumentException("Compara toda la huella con la pantalla del otro teléfono y marca la casilla.");
                String label = GuardUtils.checkText(name.getText().toString(), 40);
                activity.requireDeviceCredential(new TaskRunner(activity, peerKey, label, 21));
                break;
        }
    }
}
