/*
 * Static helpers that read an Intent-typed parcelable extra by key through the typed
 * getParcelableExtra overload, or mark install session params as coming from a downloaded file.
 */
package app.actions;

import android.content.Intent;
import android.content.pm.PackageInstaller;

public abstract class PackageIntentUtil {
    public static Object getConfirmationExtra(Intent intent) {
        return intent.getParcelableExtra("confirmation", Intent.class);
    }

    public static void markDownloadedFile(PackageInstaller.SessionParams params) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
    }

    public static Object getNestedIntent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
