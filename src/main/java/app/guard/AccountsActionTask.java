package app.guard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalnobex.app.AccountsActivity;
import com.jalnobex.app.ServiceActivity;

/**
 * Buttons of "Mis cuentas": 0 opens "Mi acceso a Escudo" (the service access screen), 1 closes, 2
 * opens the selected account's official page, 3 clears its marks, 4 goes back to the list.
 */
public final class AccountsActionTask implements Runnable {
    public final AccountsActivity activity;
    public final int action;

    public AccountsActionTask(AccountsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, ServiceActivity.class));
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(AccountsActivity.ACCOUNT_URLS[activity.selectedAccount])));
                return;
            case 3: {
                // Each account keeps at most three marks: "<account>-0" to "<account>-2".
                SharedPreferences.Editor editor = activity.preferences.edit();
                for (int i = 0; i < 3; i++) editor.remove(activity.selectedAccount + "-" + i);
                if (!editor.commit()) activity.showToast("No se pudieron borrar las marcas.");
                activity.refreshPage();
                return;
            }
            default:
                activity.selectedAccount = -1;
                activity.refreshPage();
                return;
        }
    }
}
