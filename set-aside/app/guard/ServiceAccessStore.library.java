// Set aside from src/main/java/app/guard/ServiceAccessStore.java: its (Context) constructor is
// Firebase Messaging's own Store setup (prefs "com.google.android.gms.appid", no-backup marker),
// which no app code reaches; the real firebase-messaging library holds it. Not compiled; kept for reference.
package app.guard;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class ServiceAccessStore {
    public ServiceAccessStore(Context context) {
        // Uses a different preferences file from the ServiceActivity constructor.
        this.prefs = context.getSharedPreferences("com.google.android.gms.appid", 0);
        // The marker file lives in the no-backup dir, so its absence means the state was restored from a backup
        File file = new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup");
        if (file.exists()) {
            return;
        }
        try {
            // If createNewFile returns false, someone else created the marker first, and the state
            // is left alone.
            if (file.createNewFile()) {
                boolean empty;
                synchronized (this) {
                    empty = this.prefs.getAll().isEmpty();
                }
                if (!empty) {
                    Log.i("FirebaseMessaging", "App restored, clearing state");
                    synchronized (this) {
                        this.prefs.edit().clear().commit();
                    }
                }
            }
        } catch (IOException e) {
            // A failure to create the marker is only logged at DEBUG. Stored state is kept and the
            // check runs again next time.
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.getMessage());
            }
        }
    }
}
