// Set aside from src/main/java/app/messaging/StateRunnable.java: its kind 0, the Firebase Messaging
// notification-delegate setup (library internals that no app code reaches; the real library does
// it). Not compiled; kept for reference. It was a case of StateRunnable.run():
            case 0:
                // Configure the notification delegate, then always complete the pending result.
                Context context = (Context) this.target;
                ResultSource resultSource = (ResultSource) this.argument;
                try {
                    // Only a caller running under this app's own uid may change the delegate.
                    // Otherwise it logs and returns, and the finally block still completes the
                    // result.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        return;
                    }
                    SharedPreferences.Editor edit = Helpers.getPreferences(context).edit();
                    edit.putBoolean("proxy_notification_initialized", true);
                    edit.apply();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                    if (flag) {
                        SystemApiHelper.enableNotificationDelegate(notificationManager);
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        SystemApiHelper.disableNotificationDelegate(notificationManager);
                    }
                } finally {
                    resultSource.setResult(null);
                }
                return;
