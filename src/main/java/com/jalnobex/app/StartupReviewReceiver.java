package com.jalnobex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.task.TaskRunner;

/**
 * Starts the startup review after a reboot or an app update. The review runs on its own thread
 * (TaskRunner's default kind), which finishes the broadcast when done.
 */
public final class StartupReviewReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      return;
    }
    PendingResult pending = goAsync();
    // Kind 0 is not one of TaskRunner's listed kinds, so it reaches the activation branch.
    new Thread(new TaskRunner(context.getApplicationContext(), action, pending, 0), "genesis-startup-review").start();
  }
}
