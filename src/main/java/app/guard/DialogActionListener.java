/*
 * Routes a dialog button press to the action picked by mode, casting activity and payload to the
 * types that action needs. Modes 0 to 2 run through FamilyActivity.runGuarded and modes 3 and 4
 * through IndependentActivity.runSafely. Any other mode removes one entry from the personal block
 * list in shared preferences. A wrong pairing of mode, activity and payload fails with
 * ClassCastException at click time.
 */
package app.guard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalnobex.app.FamilyActivity;
import com.jalnobex.app.IndependentActivity;
import com.jalnobex.app.MainActivity;

import app.challenge.ChallengeInfo;
import tasks.TaskRunnable;

import java.util.Collections;
import java.util.HashSet;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object payload;

    public DialogActionListener(Activity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                FamilyActivity familyActivity = (FamilyActivity) activity;
                // getClass() throws NullPointerException on a null activity before any task is
                // built.
                familyActivity.getClass();
                familyActivity.runGuarded(new ReviewActionRunnable(familyActivity, (ChallengeData) payload, 0));
                return;
            case 1:
                FamilyActivity familyActivity2 = (FamilyActivity) activity;
                familyActivity2.getClass();
                familyActivity2.runGuarded(new FamilyTaskRunnable(familyActivity2, (String) payload, 1));
                return;
            case 2:
                FamilyActivity familyActivity3 = (FamilyActivity) activity;
                familyActivity3.getClass();
                familyActivity3.runGuarded(new TaskRunnable(familyActivity3, 9, (ChallengeInfo) payload));
                return;
            case 3:
                IndependentActivity independentActivity = (IndependentActivity) activity;
                independentActivity.getClass();
                independentActivity.runSafely(new ShareTask(independentActivity, (String) payload, 1));
                return;
            case 4:
                IndependentActivity independentActivity2 = (IndependentActivity) activity;
                independentActivity2.getClass();
                independentActivity2.runSafely(new ConsentTask(independentActivity2, (ChallengeData) payload, 2));
                return;
            default:
                StringPair stringPair = (StringPair) payload;
                MainActivity mainActivity = (MainActivity) activity;
                // The removal runs only while admin access is still unlocked at click time;
                // otherwise the user is sent back to the home screen.
                if (!mainActivity.isAdminUnlocked()) {
                    mainActivity.toast("El acceso de administraci\u00f3n ha caducado.");
                    mainActivity.showHomeScreen();
                    return;
                }
                try {
                    SharedPreferences preferences = mainActivity.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE);
                    String tag = stringPair.first;
                    // Only a tag of exactly 64 lowercase hex characters is used to build the keys
                    // below.
                    if (tag == null || !tag.matches("[0-9a-f]{64}")) {
                        throw new IllegalArgumentException("Bloqueo no v\u00e1lido.");
                    }
                    // A new set is built from the stored one instead of the returned set being
                    // edited. A tag that is not present leaves the set unchanged, and the commit
                    // still runs.
                    HashSet<String> tags = new HashSet<>(preferences.getStringSet("tags", Collections.emptySet()));
                    tags.remove(tag);
                    // The tag and its number-v1. entry are removed in a single commit. A false
                    // result becomes an exception, and the catch below turns it into the same
                    // toast as a bad tag.
                    if (!preferences.edit().putStringSet("tags", tags).remove("number-v1.".concat(tag)).commit()) {
                        throw new IllegalStateException("No se pudo quitar el bloqueo.");
                    }
                    mainActivity.showBlockedListScreen();
                    mainActivity.toast("N\u00famero quitado de la lista de bloqueo de G\u00e9nesis.");
                    return;
                } catch (RuntimeException e) {
                    mainActivity.toast("No se pudo quitar el bloqueo. Vuelve a comprobar la lista.");
                    return;
                }
        }
    }
}
