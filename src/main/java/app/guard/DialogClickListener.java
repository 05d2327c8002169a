/*
 * Handles dialog button clicks for two different activities, with mode deciding how the untyped
 * first and second values are cast. Mode 0 treats the activity as an IndependentActivity and runs
 * a mode 0 ConfirmTask through runSafely with the request and declaration. Any other mode treats
 * the activity as a MainActivity. While admin access is unlocked, it adds the given number through
 * SpeechSessionState, clears the input and shows the blocked list.
 */
package app.guard;

import model.Declaration;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnobex.app.IndependentActivity;
import com.jalnobex.app.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    /**
     * Holds a ChallengeData in mode 0 and a String number otherwise; a mismatched caller fails
     * with ClassCastException in onClick.
     */
    public final Object first;
    public final Object second;
    public final int mode;

    public DialogClickListener(Activity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                IndependentActivity independentActivity = (IndependentActivity) activity;
                independentActivity.getClass();
                ChallengeData requestData = (ChallengeData) first;
                Declaration decl = (Declaration) second;
                independentActivity.runSafely(new ConfirmTask(independentActivity, requestData, decl, 0));
                break;
            default:
                String number = (String) first;
                TextView numberInput = (EditText) second;
                MainActivity mainActivity = (MainActivity) activity;
                // The admin check runs at click time, not when the dialog opened, so an unlock
                // that lapsed while the dialog was up is refused.
                if (!mainActivity.isAdminUnlocked()) {
                    mainActivity.toast("El acceso de administración ha caducado.");
                } else {
                    try {
                        new SpeechSessionState(mainActivity).add(number);
                        numberInput.setText("");
                        mainActivity.showBlockedListScreen();
                    } catch (Exception e) {
                        mainActivity.toast(e.getMessage());
                    }
                }
                break;
        }
    }
}
