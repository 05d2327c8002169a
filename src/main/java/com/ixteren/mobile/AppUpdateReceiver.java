/*
 * Handles the package installer's status broadcast for an update session. Broadcasts are ignored
 * unless their session id matches the one stored under session in the app_updates preferences. A
 * pending user action is routed to the update screen when it is in front, or to a notification
 * otherwise; success or failure removes the stored session and writes a final status message.
 */
package com.ixteren.mobile;

import app.actions.PackageIntentUtil;
import app.actions.UpdateManager;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.lang.ref.Reference;

public final class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent confirmIntent;
        Object result;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "com.ixteren.mobile.UPDATE_STATUS")) {
            SharedPreferences prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
            int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
            // The defaults -1 and -2 never match, so a broadcast without an id, or no stored
            // session, is dropped; e.g. id 7 passes only if 7 is stored.
            if (sessionId < 0 || sessionId != prefs.getInt("session", -2)) {
                return;
            }
            // A missing status counts as a failed install.
            int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
            // The installer needs the user to confirm.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The confirmation screen arrives as a nested intent, read through the helper
                    // on API 33 and later.
                    confirmIntent = (Intent) PackageIntentUtil.getNestedIntent(intent);
                } else {
                    confirmIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
                }
                UpdateManager.setStatus(context, "Android solicita confirmar la instalación. Toca el aviso o pulsa Comprobar y actualizar.");
                Reference reference = AppUpdateActivity.currentActivity;
                AppUpdateActivity appUpdateActivity = reference != null ? (AppUpdateActivity) reference.get() : null;
                // currentActivity is non-null only between the screen's onResume and onPause, so a
                // direct launch happens only while it is resumed and not finishing; otherwise the
                // user confirms from the notification, which is given confirmIntent even when it
                // is null.
                if (confirmIntent == null || appUpdateActivity == null || appUpdateActivity.isFinishing()) {
                    UpdateManager.showUpdateNotification(context, "Confirma la actualización", "Toca para terminar de actualizar IxteRen.", confirmIntent);
                    return;
                }
                try {
                    appUpdateActivity.startActivity(confirmIntent);
                    result = Unit.INSTANCE;
                } catch (Throwable error) {
                    result = new Result.Failure(error);
                }
                // If starting the activity threw, the same notification is the fallback; in this
                // branch the session stays stored either way.
                Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (failure == null) {
                    return;
                }
                UpdateManager.showUpdateNotification(context, "Confirma la actualización", "Toca para terminar de actualizar IxteRen.", confirmIntent);
                return;
            }
            if (status == PackageInstaller.STATUS_SUCCESS) {
                prefs.edit().remove("session").putString("status", "IxteRen se ha actualizado correctamente.").apply();
                return;
            }
            // Any status other than success or pending action, including the default failure, ends
            // the session with the failure message.
            prefs.edit().remove("session").putString("status", "La actualización no se instaló. Conservas tu versión y puedes reintentar.").apply();
        }
    }
}
