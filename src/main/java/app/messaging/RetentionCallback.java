/*
 * Saves a retention flag, fixed at construction, to preferences when a result arrives.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.scheduling.Helpers;

import tasks.ResultListener;

public final class RetentionCallback implements ResultListener {
    public final Context context;
    public final boolean retention;

    public RetentionCallback(Context context, boolean z) {
        this.context = context;
        this.retention = z;
    }

    /**
     * Ignores the result itself and writes the flag under "proxy_retention"; apply saves it
     * asynchronously.
     */
    @Override
    public final void onResult(Object obj) {
        boolean z = this.retention;
        SharedPreferences.Editor edit = Helpers.getPreferences(this.context).edit();
        edit.putBoolean("proxy_retention", z);
        edit.apply();
    }
}
