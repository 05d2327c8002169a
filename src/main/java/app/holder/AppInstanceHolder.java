/*
 * Lazily creates one shared ContextStore and returns that same instance to every caller. Creation
 * and reads are serialized by locking INSTANCE.
 */
package app.holder;

import android.content.Context;

import store.ContextStore;

public final class AppInstanceHolder {

    public static final AppInstanceHolder INSTANCE = new AppInstanceHolder();
    public ContextStore store = null;

    public static ContextStore getStore(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.store == null) {
                // Prefers the application context and falls back to the passed context when
                // getApplicationContext returns null.
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                INSTANCE.store = new ContextStore(appContext);
            }
            return INSTANCE.store;
        }
    }
}
