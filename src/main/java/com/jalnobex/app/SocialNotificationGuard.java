/*
 * Watches notifications from a few social-messaging packages, or from the SMS app the user
 * approved, and posts a private warning when ScamAnalyzer finds the text suspicious. Both consent
 * flags and the approved SMS package live in one private preferences file. Static helpers read
 * that file together with listener access, notification permission and channel importance, both to
 * gate the listener and to build the status text for the app's screens. The volatile connected
 * flag is set by the connection callbacks and read by the listener and by those helpers. Repeat
 * warnings are suppressed by a bounded, insertion-ordered map of hashed keys.
 */
package com.jalnobex.app;

import analysis.AnalysisResult;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.guard.GuardUtils;
import app.guard.ScamAnalyzer;

public final class SocialNotificationGuard extends NotificationListenerService {
  /**
   * Private preferences file holding the social consent flag, the SMS consent flag and the
   * approved SMS package under "sms-app-v1".
   */
  private static final String SETTINGS_PREFS = "genesis-social-settings";
  private static final String CONSENT_KEY = "consent-v1";
  private static final String SMS_CONSENT_KEY = "sms-consent-v1";
  private static final String WARNING_CHANNEL_ID = "genesis-social-warnings";
  /**
   * Text longer than this is dropped entirely rather than truncated: extractMessageText returns an
   * empty string, so no analysis runs.
   */
  private static final int MAX_TEXT_LENGTH = 10_000;
  /**
   * Cap on remembered keys; once the map holds more than this, the oldest entry is evicted.
   */
  private static final int MAX_REMEMBERED_KEYS = 64;

  /**
   * Static and volatile so that static helpers called from other components see the value set by
   * the listener callbacks; true after connect, false after disconnect or destroy.
   */
  public static volatile boolean connected;

  /**
   * Maps a Base64 SHA-256 of notification key plus text to the warning id posted for it; insertion
   * order makes the first iterated entry the oldest. Cleared on disconnect and destroy, so the
   * same text can warn again after a reconnect.
   */
  public final LinkedHashMap<String, Integer> notifiedKeys = new LinkedHashMap<>();

  @Override
  public final void onNotificationPosted(StatusBarNotification sbn) {
    // Only notifications for the same user profile as this process are considered.
    if (sbn == null || !Process.myUserHandle().equals(sbn.getUser())) {
      return;
    }
    // Consent and access are rechecked for every notification, so revoking either takes effect
    // without restarting the service.
    if (!connected || !hasConsent(this) || !isListenerEnabled(this)) {
      return;
    }

    String sourcePackage = sbn.getPackageName();
    String owner = getPackageName();
    String label = null;
    boolean socialConsent = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(CONSENT_KEY, false);
    boolean smsConsent = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(SMS_CONSENT_KEY, false);
    String approvedSmsPackage = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getString("sms-app-v1", null);
    String defaultSmsPackage = null;
    // The default SMS app is looked up only when SMS consent is on; a failing provider query
    // leaves it null, which can never match the approved package.
    if (getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(SMS_CONSENT_KEY, false)) {
      try {
        defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
      } catch (RuntimeException ignored) {
        defaultSmsPackage = null;
      }
    }
    // Notifications posted by this app, including its own warnings, are never analyzed.
    if (sourcePackage != null && !sourcePackage.equals(owner)) {
      if ("com.instagram.android".equals(sourcePackage)) {
        label = "Instagram";
      } else if ("com.facebook.katana".equals(sourcePackage) || "com.facebook.lite".equals(sourcePackage)) {
        label = "Facebook";
      } else if ("com.facebook.orca".equals(sourcePackage) || "com.facebook.mlite".equals(sourcePackage)) {
        label = "Messenger";
      }
      // A social label counts only with social consent. The SMS branch needs the source to equal
      // both the approved package and the current default SMS app, so switching the default app
      // pauses SMS warnings. Any other case clears the label and the notification is ignored.
      if (socialConsent && label != null) {
        // Known social source.
      } else if (smsConsent && approvedSmsPackage != null && !approvedSmsPackage.isEmpty()
          && approvedSmsPackage.equals(defaultSmsPackage) && approvedSmsPackage.equals(sourcePackage)) {
        label = "tu app de mensajes";
      } else {
        label = null;
      }
    } else {
      label = null;
    }
    if (label == null) {
      return;
    }

    try {
      // The channel is created before the permission check because canPostWarnings treats a
      // missing channel as not allowed.
      createWarningChannel(this);
      if (!canPostWarnings(this)) {
        return;
      }

      // Blank or over-long text yields nothing to analyze.
      String text = extractMessageText(sbn.getNotification());
      if (text.trim().isEmpty()) {
        return;
      }
      AnalysisResult result = ScamAnalyzer.analyzeText(text);
      if (!result.isSuspicious()) {
        return;
      }

      // The key combines the notification key with its text, so a repost with the same text is
      // ignored while an update with new text can warn again.
      String keyInput = sbn.getKey() + '\n' + text;
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyInput.getBytes(StandardCharsets.UTF_8));
      String key = Base64.encodeToString(digest, Base64.NO_WRAP);
      if (notifiedKeys.containsKey(key)) {
        return;
      }

      // Ids stay within 6200 to 6231, and floorMod keeps negative hashes in range. Example: a hash
      // of -5 gives floorMod 27, so id 6227. Different notification keys can share an id, in which
      // case the later warning replaces the earlier one.
      int notificationId = 6200 + Math.floorMod(sbn.getKey().hashCode(), 32);
      Intent intent = new Intent(this, MainActivity.class)
          .putExtra("genesis_screen", "social")
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The fixed request code makes every warning share one PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes its extras. It opens MainActivity on the social screen,
      // reusing an existing instance.
      PendingIntent pendingIntent = PendingIntent.getActivity(
          this,
          65,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String message;
      // The analyzer's warnings are matched by exact string equality. If that wording differs, the
      // generic message further down is used.
      if (result.warnings.contains("Pide códigos o imágenes de tarjetas regalo, o comprarlas para un pago sospechoso. No envíes el código ni una foto del reverso: otra persona puede gastar el saldo. Comprueba la petición por un canal conocido.")) {
        message = "Posible engaño con tarjetas regalo en " + label
            + ". No envíes códigos ni fotos del reverso: pueden gastar el saldo. No hemos bloqueado el mensaje ni la tarjeta.";
      } else if (result.warnings.contains("Petición de PayPal con señales de riesgo. Para compras, no uses Amigos y familiares. Comprueba el pago en la app oficial: una captura o un mensaje no confirma que hayas cobrado.")) {
        message = "Petición de PayPal con señales de riesgo en " + label
            + ". No uses Amigos y familiares para compras. Comprueba cualquier cobro en la app oficial. No hemos bloqueado el mensaje ni el pago.";
      } else {
        message = "Señales de riesgo en una notificación de " + label
            + ". No envíes dinero ni códigos sin comprobar la petición por un canal conocido. No hemos bloqueado el mensaje ni verificado a la persona.";
      }
      // VISIBILITY_PRIVATE with a public version means a secure lock screen shows only the generic
      // title, not the message.
      Notification notification = new Notification.Builder(this, WARNING_CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_stat_shield)
          .setContentTitle("Génesis · posible engaño")
          .setContentText(message)
          .setStyle(new Notification.BigTextStyle().bigText(message))
          .setContentIntent(pendingIntent)
          .setAutoCancel(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setPublicVersion(new Notification.Builder(this, WARNING_CHANNEL_ID)
              .setSmallIcon(R.drawable.ic_stat_shield)
              .setContentTitle("Aviso privado de Génesis")
              .build())
          .build();
      getSystemService(NotificationManager.class).notify(notificationId, notification);
      // The key is recorded only after notify returns. If anything earlier throws, nothing is
      // remembered and a later repost can try again.
      notifiedKeys.put(key, notificationId);
      // The map holds at most one entry over the cap, so removing the first entry brings it back
      // to 64.
      if (notifiedKeys.size() > MAX_REMEMBERED_KEYS) {
        Iterator<String> oldest = notifiedKeys.keySet().iterator();
        oldest.next();
        oldest.remove();
      }
    } catch (Exception ignored) {
      // The warning is optional; never interfere with delivery or another notification.
    }
  }

  @Override
  public final void onListenerConnected() {
    // Marks the service as connected and confirms the reconnect to GuardUtils, which
    // requestReconnect's pending flag anticipates.
    super.onListenerConnected();
    connected = true;
    GuardUtils.markReconnectConfirmed(this);
  }

  @Override
  public final void onListenerDisconnected() {
    connected = false;
    // Keys are dropped along with the connection, so duplicate suppression lasts only while the
    // service stays connected.
    notifiedKeys.clear();
    super.onListenerDisconnected();
  }

  @Override
  public final void onDestroy() {
    connected = false;
    notifiedKeys.clear();
    super.onDestroy();
  }

  public static SharedPreferences getSettings(Context context) {
    return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
  }

  /**
   * True only when SMS consent is on, a package was approved, and that package still equals the
   * current default SMS app. A failed lookup counts as changed.
   */
  public static boolean isSmsAppUnchanged(Context context) {
    SharedPreferences settings = getSettings(context);
    String approvedPackage = settings.getString("sms-app-v1", null);
    if (!context.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(SMS_CONSENT_KEY, false)
        || approvedPackage == null) {
      return false;
    }
    String defaultPackage = null;
    try {
      defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
    } catch (RuntimeException ignored) {
      // Treat an unreadable provider as a revoked/unknown app, not as consent.
    }
    return approvedPackage.equals(defaultPackage);
  }

  /**
   * Either consent flag is enough to run the listener; which sources are allowed is decided per
   * notification.
   */
  public static boolean hasConsent(Context context) {
    boolean socialConsent = getSettings(context).getBoolean(CONSENT_KEY, false);
    boolean smsConsent = context.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(SMS_CONSENT_KEY, false);
    return socialConsent || smsConsent;
  }

  /**
   * Turning consent off removes both the flag and the stored package. Turning it on stores the
   * current default SMS app, but refuses when that is unknown, empty or this app itself. Returns
   * the synchronous commit result.
   */
  public static boolean setSmsConsent(Context context, boolean requested) {
    SharedPreferences settings = getSettings(context);
    SharedPreferences.Editor editor = settings.edit();
    if (!requested) {
      return editor.remove(SMS_CONSENT_KEY).remove("sms-app-v1").commit();
    }
    String defaultPackage = null;
    try {
      defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
    } catch (RuntimeException ignored) {
      defaultPackage = null;
    }
    if (defaultPackage == null || defaultPackage.isEmpty() || defaultPackage.equals(context.getPackageName())) {
      return false;
    }
    return editor.putBoolean(SMS_CONSENT_KEY, true).putString("sms-app-v1", defaultPackage).commit();
  }

  /**
   * Posting needs all of: the runtime permission on Android 13 and later, notifications enabled
   * for the app, and the warning channel existing and not set to none by the user. Any runtime
   * failure reads as not allowed.
   */
  public static boolean canPostWarnings(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager == null || !manager.areNotificationsEnabled()) {
        return false;
      }
      NotificationChannel channel = manager.getNotificationChannel(WARNING_CHANNEL_ID);
      return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * The channel is created with high importance and private lock-screen visibility. It is safe to
   * call repeatedly, and a user's later change to its importance is what canPostWarnings reads.
   */
  public static void createWarningChannel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
        WARNING_CHANNEL_ID,
        "Génesis · avisos de mensajes",
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(
        "Posibles señales de estafa en texto de notificaciones, con tu autorización.");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  /**
   * Returns false when already connected, without consent, or without listener access. Otherwise
   * it records a pending reconnect in the startup-review preferences before asking Android to
   * rebind. True means the request was sent, not that the service connected.
   */
  public static boolean requestReconnect(Context context) {
    if (connected || !hasConsent(context) || !isListenerEnabled(context)) {
      return false;
    }
    try {
      context.getSharedPreferences("genesis-startup-review", Context.MODE_PRIVATE)
          .edit()
          .putBoolean("reconnect-pending", true)
          .apply();
      NotificationListenerService.requestRebind(new ComponentName(context, SocialNotificationGuard.class));
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * On Android 8.1 and later the notification manager answers directly. Older versions parse the
   * colon-separated secure setting of flattened component names and compare each one with this
   * service.
   */
  public static boolean isListenerEnabled(Context context) {
    try {
      ComponentName component = new ComponentName(context, SocialNotificationGuard.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.isNotificationListenerAccessGranted(component);
      }

      String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
      if (enabled == null) {
        return false;
      }
      for (String service : enabled.split(":")) {
        if (component.equals(ComponentName.unflattenFromString(service))) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Checks run in a fixed order and the first failing one names the status: consent, listener
   * access, SMS app unchanged, warning permission, then connection.
   */
  public static String shortStatus(MainActivity activity) {
    if (!hasConsent(activity)) {
      return "Pendiente de configurar";
    }
    if (!isListenerEnabled(activity)) {
      return "Falta acceso a notificaciones";
    }
    if (activity.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE).getBoolean(SMS_CONSENT_KEY, false)
        && !isSmsAppUnchanged(activity)) {
      return "Revisión de SMS pausada";
    }
    if (!canPostWarnings(activity)) {
      return "Falta permiso para mostrar avisos";
    }
    return connected ? "Servicio conectado · alcance limitado" : "Esperando conexión con Android";
  }

  /** True when every condition for the warnings holds, in the order of shortStatus. */
  public static boolean isReady(MainActivity activity) {
    // Connection state is not part of this check, so readiness can be true while the service still
    // waits for Android to bind it.
    return hasConsent(activity) && isListenerEnabled(activity)
        && !(getSettings(activity).getBoolean(SMS_CONSENT_KEY, false) && !isSmsAppUnchanged(activity))
        && canPostWarnings(activity);
  }

  /**
   * Prepares the warning channel, so the status reflects the user's channel setting, and asks
   * Android to rebind the listener when it has access but is not connected.
   */
  public static void refreshState(MainActivity activity) {
    createWarningChannel(activity);
    requestReconnect(activity);
  }

  /**
   * Uses the same order of checks as shortStatus and adds the longer explanation for the waiting
   * and connected states.
   */
  public static String explanationText(Context context) {
    if (!hasConsent(context)) {
      return "Desactivado. No se analizan notificaciones de otras apps.";
    }
    if (!isListenerEnabled(context)) {
      return "Falta el acceso de Android a las notificaciones. La revisión de mensajes no está activa.";
    }
    if (getSettings(context).getBoolean(SMS_CONSENT_KEY, false) && !isSmsAppUnchanged(context)) {
      return "La app de mensajes ha cambiado o no está disponible. Revisa el permiso de SMS en Génesis; esos avisos están pausados.";
    }
    if (!canPostWarnings(context)) {
      return "Faltan los avisos de Génesis. No puedes recibir las advertencias de esta función.";
    }
    if (!connected) {
      return "Permisos concedidos. Esperando conexión del servicio con Android; aún no podemos confirmar que esté escuchando avisos.";
    }
    return "Servicio conectado a Android. Revisa el texto disponible de las fuentes autorizadas. No confirma la recepción de cada mensaje ni que el aviso suene.";
  }

  /**
   * For messaging-style notifications only the last message in EXTRA_MESSAGES, taken as the
   * newest, is read. Otherwise the big text is used, falling back to the regular text when the big
   * text is missing or empty.
   */
  public static String extractMessageText(Notification notification) {
    if (notification == null || notification.extras == null) {
      return "";
    }
    Bundle extras = notification.extras;
    Parcelable[] stackedMessages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
    if (stackedMessages != null && stackedMessages.length > 0
        && stackedMessages[stackedMessages.length - 1] instanceof Bundle) {
      CharSequence text = ((Bundle) stackedMessages[stackedMessages.length - 1]).getCharSequence("text");
      // A last message with no text, or with over-long text, returns empty without falling back to
      // the big or regular text.
      if (text == null || text.length() > MAX_TEXT_LENGTH) {
        return "";
      }
      return text.toString();
    }
    CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    if (text == null || text.length() == 0) {
      text = extras.getCharSequence(Notification.EXTRA_TEXT);
    }
    if (text == null || text.length() > MAX_TEXT_LENGTH) {
      return "";
    }
    return text.toString();
  }
}
