/*
 * Static helpers shared by several screens: advice text for ticked scam questions and incident
 * signs, checks for form text, phone numbers and picked files, the startup review with its
 * notices, block notices, and the signed EG1 and EG2 codes. The startup review, retryReconnect and
 * markReconnectConfirmed share the STARTUP_PREFS preferences and one reconnect job id. activate
 * starts a JobScheduler chain that retryReconnect extends one attempt at a time and
 * markReconnectConfirmed cancels. To build a code, a tagged payload is written with
 * DataOutputStream and prefix plus payload is signed. parseCommit verifies the signature before it
 * reads any field, reads the fields in the order they were written and rejects leftover bytes.
 */
package app.guard;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import com.jalnobex.app.R;
import com.jalnobex.app.SocialNotificationGuard;
import com.jalnobex.app.StartupActivity;
import com.jalnobex.app.StartupRecoveryJob;

import java.text.DateFormat;
import java.util.Date;

/** Shared static helpers of Escudo Génesis. */
public final class GuardUtils {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private GuardUtils() {
    }

    // Call-help questions and the advice for the ticked ones (MainActivity "¿Qué te están pidiendo?").
    public static final String[] SCAM_QUESTIONS = {
        "Me piden un código que me ha llegado por SMS o por una aplicación",
        "Me piden dinero, una transferencia o un Bizum con prisa",
        "Dicen ser mi banco, la policía o una empresa y me piden datos",
        "Me piden instalar una aplicación o dar control de mi pantalla",
        "Dicen ser un familiar con un número nuevo",
    };

    /**
     * Index i of checked matches SCAM_QUESTIONS[i], and each ticked index from 0 to 4 adds one
     * advice line in index order. A null or short array counts as unticked, so {false, true} gives
     * the money line followed by the closing sentence.
     */
    public static String buildSignalSummary(boolean[] checked) {
        StringBuilder out = new StringBuilder();
        boolean any = false;
        if (checked != null && checked.length > 0 && checked[0]) {
            out.append("• No compartas ningún código: tu banco y las empresas nunca te lo piden.\n");
            any = true;
        }
        if (checked != null && checked.length > 1 && checked[1]) {
            out.append("• No envíes dinero con prisa. Cuelga y confirma por otra vía con quien dice ser.\n");
            any = true;
        }
        if (checked != null && checked.length > 2 && checked[2]) {
            out.append("• Cuelga y llama tú al número oficial que figura en tu tarjeta o en la web oficial.\n");
            any = true;
        }
        if (checked != null && checked.length > 3 && checked[3]) {
            out.append("• No instales nada ni des control de tu pantalla a quien te llama.\n");
            any = true;
        }
        if (checked != null && checked.length > 4 && checked[4]) {
            out.append("• Llama a tu familiar a su número de siempre o hazle una pregunta que solo él sepa.\n");
            any = true;
        }
        // With nothing ticked the caller gets a prompt instead of an empty text.
        if (!any) {
            return "Marca lo que te están pidiendo. Ante la duda, cuelga y consulta con alguien de confianza.";
        }
        out.append("Ante la duda, cuelga y consulta con alguien de confianza.");
        return out.toString();
    }

    // Form fields: a trimmed value of at most max characters, with visible text and no control or
    // format characters; otherwise an IllegalArgumentException with the message to show.
    public static String checkText(String value, int max) {
        // Both filters run on the untrimmed value, so whitespace at the ends is still tested. null
        // is rejected before codePoints() is reached.
        if (value == null || value.codePoints().noneMatch(new CodePointFilter(2))) {
            throw new IllegalArgumentException("Escribe un texto visible.");
        }
        if (value.codePoints().anyMatch(new CodePointFilter(0))) {
            throw new IllegalArgumentException("El texto contiene caracteres ocultos o de control.");
        }
        // Length is counted in UTF-16 chars after trimming, so a character outside the Basic
        // Multilingual Plane counts as two toward max.
        String trimmed = value.trim();
        if (trimmed.length() > max) {
            throw new IllegalArgumentException("Usa como máximo " + max + " caracteres.");
        }
        return trimmed;
    }

    // Startup review (StartupActivity, boot/update receiver, listener reconnect).
    public static final String STARTUP_PREFS = "genesis-startup-review";
    /**
     * A notification channel id. It has the same text as STARTUP_PREFS, but channels and
     * preferences files are separate namespaces.
     */
    public static final String STARTUP_CHANNEL = "genesis-startup-review";
    /**
     * Because the id is fixed, each automatic review notice replaces the previous one instead of
     * stacking.
     */
    private static final int STARTUP_NOTIFICATION_ID = 6300;
    /**
     * One job id serves the whole retry chain: scheduling again replaces a pending job, and
     * markReconnectConfirmed cancels by this id.
     */
    private static final int RECONNECT_JOB_ID = 6301;
    /**
     * Counts retries after the first request: retryReconnect requests again at attempts 0, 1 and 2
     * and gives up when it reaches attempt 3.
     */
    private static final int RECONNECT_ATTEMPTS = 3;

    /**
     * Called on every review. Android keeps the user's settings of a channel that already exists,
     * so calling again is harmless. A missing service means no channel is created.
     */
    public static void createStartupChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(STARTUP_CHANNEL, "Revisión al reiniciar",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Resultado de la revisión local tras reiniciar o actualizar.");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /** Permission (API 33+), app notifications and the startup channel must all be allowed. */
    public static boolean canNotifyStartup(Context context) {
        // A channel that doesn't exist counts as not allowed here. Any RuntimeException from the
        // checks also yields false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null || !manager.areNotificationsEnabled()) return false;
            NotificationChannel channel = manager.getNotificationChannel(STARTUP_CHANNEL);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Saves the automatic review choice; returns whether it was written. */
    public static boolean setEnabled(Context context, boolean enabled) {
        // commit() writes synchronously, so the result tells whether the write reached storage;
        // activate reads this same "enabled" key.
        return context.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", enabled).commit();
    }

    /**
     * Runs the local startup review and records when, source, report and recovery. After a boot or
     * update (automatic) it runs only while the review is enabled, and posts its result when
     * notifications are allowed.
     */
    public static void activate(Context context, String source, boolean automatic) {
        // Manual runs (automatic false) always continue. Boot or update runs stop here while
        // "enabled" is absent or false, and the last stored report stays untouched.
        SharedPreferences prefs = context.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
        if (automatic && !prefs.getBoolean("enabled", false)) return;
        // Both channels are created first so the checks further down find them; canNotifyStartup
        // would treat a missing channel as blocked.
        createStartupChannel(context);
        SocialNotificationGuard.createWarningChannel(context);
        StringBuilder report = new StringBuilder();
        // Only failing checks are counted. The contacts line and the block list line are reported
        // but never add to problems.
        int problems = 0;
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A null KeyguardManager is reported as having no secure lock and counts as one problem.
        if (keyguard != null && keyguard.isDeviceSecure()) {
            report.append("• Bloqueo de pantalla: configurado.\n");
        } else {
            report.append("• Bloqueo de pantalla: no hay un bloqueo seguro.\n");
            problems++;
        }
        boolean consent = SocialNotificationGuard.hasConsent(context);
        boolean listener = SocialNotificationGuard.isListenerEnabled(context);
        // A missing consent is the user's choice and adds nothing. Consent without listener access
        // adds one problem. Consent with access is reported as granted.
        if (!consent) {
            report.append("• Avisos de mensajes: desactivados por tu elección.\n");
        } else if (!listener) {
            report.append("• Avisos de mensajes: falta el acceso a notificaciones.\n");
            problems++;
        } else {
            report.append("• Avisos de mensajes: acceso concedido.\n");
        }
        // Both the startup channel and the warning channel must be able to post; if either can't,
        // one problem is added.
        if (canNotifyStartup(context) && SocialNotificationGuard.canPostWarnings(context)) {
            report.append("• Avisos de Escudo: permitidos.\n");
        } else {
            report.append("• Avisos de Escudo: no permitidos o silenciados.\n");
            problems++;
        }
        boolean contacts = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        report.append(contacts ? "• Contactos: permiso concedido.\n" : "• Contactos: sin permiso; tu agenda queda fuera del filtro.\n");
        // Counts the "tags" set in genesis-personal-blocks (empty when absent) whatever the
        // enabled switch says.
        SharedPreferences blocks = context.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE);
        report.append("• Lista personal de llamadas: ").append(blocks.getBoolean("enabled", false) ? "activada" : "desactivada")
                .append(" · ").append(blocks.getStringSet("tags", java.util.Collections.emptySet()).size()).append(" números.\n");
        // Exit reasons are only available from API 30 (R); on older phones the crash line is left
        // out of the report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, computed in long
                // because of 7L.
                long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
                boolean crashed = false;
                if (activityManager != null) {
                    // Reads at most 10 exit records for this package (pid 0 asks for every
                    // process). A crash, a native crash or an ANR not older than weekAgo sets
                    // crashed.
                    for (ApplicationExitInfo exit : activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10)) {
                        int reason = exit.getReason();
                        if (exit.getTimestamp() >= weekAgo && (reason == ApplicationExitInfo.REASON_CRASH
                                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_ANR)) {
                            crashed = true;
                        }
                    }
                }
                report.append(crashed ? "• Android registró un fallo de Escudo en los últimos 7 días.\n"
                        : "• Sin fallos recientes de Escudo registrados por Android.\n");
                if (crashed) problems++;
            } catch (RuntimeException ignored) {
                report.append("• No se pudo consultar el registro de fallos.\n");
            }
        }
        // The previous recovery text is kept unless a new reconnect is requested below, so the
        // saved report still shows the last recovery state.
        String recovery = prefs.getString("recovery", "");
        // Asks for a reconnect only with consent, listener access and the static connected flag
        // false. If requestReconnect returns false, nothing is scheduled and recovery keeps its
        // old text.
        if (consent && listener && !SocialNotificationGuard.connected) {
            if (SocialNotificationGuard.requestReconnect(context)) {
                recovery = "reconexión solicitada; hasta " + RECONNECT_ATTEMPTS + " reintentos.";
                // Attempt 0 runs after one to two minutes and carries on the chain in
                // retryReconnect.
                scheduleReconnect(context, 0);
            }
        }
        // Example: no secure lock and missing listener access give "Puntos por revisar: 2.".
        report.append(problems == 0 ? "Todo lo revisado está en orden." : "Puntos por revisar: " + problems + ".");
        // commit() writes synchronously, so the new report is stored before the notice that opens
        // StartupActivity is posted.
        prefs.edit().putLong("when", System.currentTimeMillis()).putString("source", source)
                .putString("report", report.toString()).putString("recovery", recovery).commit();
        // Manual runs never post. Automatic runs post only when canNotifyStartup passes. Request
        // code 67 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reviews.
        if (automatic && canNotifyStartup(context)) {
            PendingIntent open = PendingIntent.getActivity(context, 67, new Intent(context, StartupActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, STARTUP_CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_shield)
                    .setContentTitle("Escudo · revisión al reiniciar")
                    .setContentText(problems == 0 ? "Todo lo revisado está en orden." : "Hay " + problems + " puntos por revisar.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            context.getSystemService(NotificationManager.class).notify(STARTUP_NOTIFICATION_ID, notification);
        }
    }

    /** Schedules reconnect attempt number attempt (0-based), spaced one more minute each time. */
    public static void scheduleReconnect(Context context, int attempt) {
        // Without a JobScheduler nothing is scheduled, and the chain ends silently.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("attempt", attempt);
        // The window grows with attempt: attempt 0 runs between 1 and 2 minutes, attempt 2 between
        // 3 and 4 minutes. Reusing RECONNECT_JOB_ID replaces any job still pending.
        scheduler.schedule(new JobInfo.Builder(RECONNECT_JOB_ID, new ComponentName(context, StartupRecoveryJob.class))
                .setMinimumLatency((attempt + 1) * 60_000L)
                .setOverrideDeadline((attempt + 2) * 60_000L)
                .setExtras(extras)
                .build());
    }

    /**
     * One reconnect attempt (StartupRecoveryJob). Stops once the listener is connected or nothing
     * is pending; otherwise asks again and schedules the next attempt: up to three retries after the
     * first request.
     */
    public static void retryReconnect(Context context, int attempt) {
        SharedPreferences prefs = context.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
        // The chain stops quietly once the listener reports connected or the pending flag is gone;
        // markReconnectConfirmed removes that flag.
        if (SocialNotificationGuard.connected || !prefs.getBoolean("reconnect-pending", false)) return;
        // Attempt 3 is reached only after three retries. The flag is cleared and recovery tells
        // the user to check the settings.
        if (attempt >= RECONNECT_ATTEMPTS) {
            prefs.edit().remove("reconnect-pending").putString("recovery",
                    "no se confirmó la reconexión tras " + RECONNECT_ATTEMPTS + " reintentos. Revisa el acceso a notificaciones en Ajustes.").commit();
            return;
        }
        // If the request is refused, no text is written and no job is scheduled, so the chain ends
        // with the pending flag still set.
        if (SocialNotificationGuard.requestReconnect(context)) {
            prefs.edit().putString("recovery", "reintento " + (attempt + 1) + " de " + RECONNECT_ATTEMPTS + " solicitado.").commit();
            scheduleReconnect(context, attempt + 1);
        }
    }

    /** Called when the listener connects: a pending reconnect is confirmed. */
    public static void markReconnectConfirmed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STARTUP_PREFS, Context.MODE_PRIVATE);
        // Without the pending flag nothing changes, so an ordinary connect leaves the recovery
        // text as it was.
        if (!prefs.getBoolean("reconnect-pending", false)) return;
        prefs.edit().remove("reconnect-pending").putString("recovery", "servicio de avisos reconectado ("
                + DateFormat.getDateTimeInstance().format(new Date()) + ").").apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Cancels a retry that is still scheduled so it doesn't run after the connection is
        // confirmed.
        if (scheduler != null) scheduler.cancel(RECONNECT_JOB_ID);
    }

    // Personal block list and call screening: phone normalization and block notices.
    public static final String BLOCK_CHANNEL = "genesis-personal-blocks";

    /**
     * Returns the number as + and 8 to 15 digits. Spaces, dashes, dots, slashes and brackets are
     * dropped and a leading 00 becomes +.
     */
    public static String normalizePhone(String raw) {
        // Input longer than 40 characters is rejected before any regex work. Example: "0034
        // 600-11.22/33" loses its separators to become "0034600112233", then "+34600112233", which
        // has 11 digits after + and matches.
        if (raw != null && raw.length() <= 40) {
            String phone = raw.replaceAll("[\\s\\u00a0\\-./()]", "");
            if (phone.startsWith("00")) phone = "+" + phone.substring(2);
            // The first digit after + can't be 0. A number with neither + nor 00, such as
            // "600112233", fails and reaches the exception.
            if (phone.matches("\\+[1-9][0-9]{7,14}")) return phone;
        }
        throw new IllegalArgumentException("Escribe el número completo con + y prefijo de país, por ejemplo +34 600 11 22 33.");
    }

    public static void createBlockChannel(Context context) {
        // Created again before every block notice; a channel that already exists keeps the
        // importance the user chose.
        NotificationChannel channel = new NotificationChannel(BLOCK_CHANNEL, "Avisos de bloqueo", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Avisos cuando Génesis rechaza una llamada de tu lista personal.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * A channel that doesn't exist passes here, unlike in canNotifyStartup; only an existing
     * channel set to IMPORTANCE_NONE blocks. A null manager returns false.
     */
    public static boolean canNotifyBlocks(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationChannel channel = manager.getNotificationChannel(BLOCK_CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Posts the block notice (or the test notice); it never shows the number. */
    public static boolean postBlockNotification(Context context, boolean test) {
        // A test notice uses id 6101 and a real block uses 6100, so a test never replaces a block
        // notice, while repeated blocks replace each other. Any RuntimeException yields false.
        try {
            createBlockChannel(context);
            if (!canNotifyBlocks(context)) return false;
            // A tap brings MainActivity to the front, in a new task if needed, and clears the
            // activities above it.
            android.content.Intent open = new android.content.Intent(context, com.jalnobex.app.MainActivity.class)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            android.app.Notification notification = new android.app.Notification.Builder(context, BLOCK_CHANNEL)
                    .setSmallIcon(com.jalnobex.app.R.drawable.ic_stat_shield)
                    .setContentTitle(test ? "Prueba de avisos de Génesis" : "Llamada bloqueada por Génesis")
                    .setContentText(test ? "Así se verán los avisos de bloqueo." : "Se rechazó una llamada de un número de tu lista personal.")
                    .setContentIntent(android.app.PendingIntent.getActivity(context, 6100, open,
                            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .build();
            context.getSystemService(NotificationManager.class).notify(test ? 6101 : 6100, notification);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Trusted contact (EG1) and independent check (EG2): keys, signed codes and their
    // byte layouts. A code is prefix + base64url(payload) + "." + base64url(ECDSA signature); the
    // payload is written with DataOutputStream (writeUTF strings, writeLong times).
    public static String encodeKey(java.security.PublicKey key) {
        // Unpadded base64url of the key's X.509 encoding after the 6-character prefix; parseKey
        // reverses this.
        return "EG1.K." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(key.getEncoded());
    }

    /** Reads an "EG1.K." key; only an EC P-256 point on the curve is accepted. */
    public static java.security.PublicKey parseKey(String code) {
        try {
            // Codes over 400 characters are refused before decoding. substring(6) drops "EG1.K.",
            // and trim() allows whitespace around pasted text.
            if (code == null || !code.startsWith("EG1.K.") || code.length() > 400) throw invalidCodeError();
            byte[] encoded = java.util.Base64.getUrlDecoder().decode(code.substring(6).trim());
            // The cast fails for keys that aren't EC, and that failure, like any parsing error, is
            // caught below as invalidCodeError.
            java.security.interfaces.ECPublicKey key = (java.security.interfaces.ECPublicKey) java.security.KeyFactory
                    .getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(encoded));
            java.security.spec.ECParameterSpec params = key.getParams();
            // The field prime p is used to reduce both sides of the curve equation.
            java.math.BigInteger p = ((java.security.spec.ECFieldFp) params.getCurve().getField()).getP();
            java.math.BigInteger x = key.getW().getAffineX(), y = key.getW().getAffineY();
            // P-256 only: its order, and y² = x³ + ax + b for the point.
            boolean onCurve = params.getOrder().equals(new java.math.BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16))
                    && y.modPow(java.math.BigInteger.valueOf(2), p).equals(x.pow(3).add(params.getCurve().getA().multiply(x)).add(params.getCurve().getB()).mod(p));
            // Every failure, including this check, leaves as the same invalidCodeError, so callers
            // see one message.
            if (!onCurve) throw invalidCodeError();
            return key;
        } catch (Exception e) {
            throw invalidCodeError();
        }
    }

    /** First 16 bytes of SHA-256 over the encoded key, as 32 uppercase hex characters. */
    public static String fingerprint(java.security.PublicKey key) {
        // sha256Hex gives lowercase and this uppercases it. parseCommit compares fingerprints read
        // from a code with equals, which is case-sensitive, so only the uppercase form matches.
        return sha256Hex(key.getEncoded()).substring(0, 32).toUpperCase(java.util.Locale.ROOT);
    }

    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // b & 0xff makes the signed byte non-negative so %02x always prints two digits; byte
            // -1 becomes "ff".
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Signs the prefix bytes followed by the payload, so a payload signed as one code type won't
     * verify under another prefix. Only the payload goes into the text, in base64url.
     */
    private static String sign(String prefix, java.security.PrivateKey key, byte[] payload) {
        try {
            java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
            signer.initSign(key);
            signer.update(prefix.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            signer.update(payload);
            java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder().withoutPadding();
            return prefix + encoder.encodeToString(payload) + "." + encoder.encodeToString(signer.sign());
        } catch (java.security.GeneralSecurityException e) {
            // Any signing failure becomes one IllegalStateException with a message for the user.
            throw new IllegalStateException("No se pudo firmar con la clave de este teléfono.");
        }
    }

    /** Checks the signature of a code with the given key and returns the signed payload. */
    public static byte[] verifySignature(String code, String prefix, java.security.PublicKey key) {
        // Rebuilds the same prefix-then-payload input that sign used before checking the
        // signature.
        try {
            if (code == null || !code.startsWith(prefix)) throw invalidCodeError();
            String body = code.substring(prefix.length()).trim();
            int dot = body.indexOf('.');
            // Requires exactly one dot after a non-empty payload part: a dot at position 0, no dot
            // or a second dot is rejected. An empty signature part fails later, at verification.
            if (dot <= 0 || body.indexOf('.', dot + 1) >= 0) throw invalidCodeError();
            byte[] payload = java.util.Base64.getUrlDecoder().decode(body.substring(0, dot));
            byte[] signature = java.util.Base64.getUrlDecoder().decode(body.substring(dot + 1));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(prefix.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            verifier.update(payload);
            if (!verifier.verify(signature)) throw invalidCodeError();
            return payload;
        } catch (Exception e) {
            throw invalidCodeError();
        }
    }

    /**
     * readUTF reads a 2-byte length prefix. max is checked afterwards against the decoded char
     * count. A payload that ends too early raises an IOException to the caller.
     */
    public static String readBoundedString(java.io.DataInputStream in, int max) throws java.io.IOException {
        String value = in.readUTF();
        if (value.length() > max) throw invalidCodeError();
        return value;
    }

    /** Ids, fingerprints and hashes: 32 to 64 hex characters. */
    public static String readHex(java.io.DataInputStream in) throws java.io.IOException {
        // 32 to 64 hex characters: ids and fingerprints are 32 characters long, and full sha256Hex
        // hashes are 64.
        String value = readBoundedString(in, 64);
        if (!value.matches("[0-9A-Fa-f]{32,64}")) throw invalidCodeError();
        return value;
    }

    /**
     * Returned rather than thrown, so callers write "throw invalidCodeError()"; it carries the
     * text shown to the user.
     */
    public static IllegalArgumentException invalidCodeError() {
        return new IllegalArgumentException("El código no es válido o se ha modificado. Pide que te lo compartan de nuevo.");
    }

    public static IllegalArgumentException incorrectCodeError() {
        return new IllegalArgumentException("La respuesta no corresponde a esta consulta o se ha modificado. No la uses.");
    }

    /**
     * 16 random bytes are hashed with SHA-256 and cut to 32 hex characters (128 bits), which
     * readHex's 32-character minimum accepts.
     */
    private static String randomHex() {
        byte[] random = new byte[16];
        new java.security.SecureRandom().nextBytes(random);
        return sha256Hex(random).substring(0, 32);
    }

    /** Hash that commits to one declaration without revealing it (EG2). */
    public static String hashDeclaration(String id, String sender, String recipient, String nonce, model.Declaration declaration) {
        // The tag, ids and nonce are hashed along with the declaration, so the same declaration in
        // another session or under another nonce gives a different hash. writeUTF prefixes each
        // string with its length, so destination "ab" and amount "c" hash differently from "a" and
        // "bc".
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            out.writeUTF("EG2:PRIVATE"); out.writeUTF(id); out.writeUTF(sender); out.writeUTF(recipient); out.writeUTF(nonce);
            out.writeUTF(declaration.destination); out.writeUTF(declaration.amount); out.writeUTF(declaration.currency);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return sha256Hex(bytes.toByteArray());
    }

    /** Signed EG1 request: tag, id, sender, recipient, time and the four fields. */
    public static ChallengeData createRequest(java.security.PrivateKey key, java.security.PublicKey own, java.security.PublicKey contact, app.challenge.ChallengeInfo info, long now) {
        // Both fingerprints are derived from the keys, and a request addressed to one's own key is
        // refused. The returned ChallengeData keeps the signed code and the raw payload next to
        // the fields.
        String id = randomHex(), sender = fingerprint(own), recipient = fingerprint(contact);
        if (sender.equals(recipient)) throw invalidCodeError();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            // The tag comes first and separates this payload from the EG2 ones. A reader must take
            // the fields in exactly this order.
            out.writeUTF("EG1:REQUEST"); out.writeUTF(id); out.writeUTF(sender); out.writeUTF(recipient); out.writeLong(now);
            out.writeUTF(info.requester); out.writeUTF(info.destination); out.writeUTF(info.amount); out.writeUTF(info.reason);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        byte[] payload = bytes.toByteArray();
        return new ChallengeData(id, sender, recipient, now, info, sign("EG1.Q.", key, payload), payload);
    }

    /** Signed EG1 answer of the recipient: tag, id, request hash, recipient, sender, verdict. */
    public static String buildAnswer(ChallengeData request, java.security.PrivateKey key, java.security.PublicKey own, boolean recognized, long now) {
        // Only the phone whose fingerprint is the request's recipient may answer. The answer
        // writes request.tokenHash, then the recipient before the sender, since the answering side
        // signs it.
        if (!request.recipient.equals(fingerprint(own))) throw invalidCodeError();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            out.writeUTF("EG1:ANSWER"); out.writeUTF(request.id); out.writeUTF(request.tokenHash);
            out.writeUTF(request.recipient); out.writeUTF(request.sender);
            // The verdict is stored as text, RECOGNIZE or DO_NOT_RECOGNIZE, so a reader compares
            // strings.
            out.writeUTF(recognized ? "RECOGNIZE" : "DO_NOT_RECOGNIZE");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return sign("EG1.A.", key, bytes.toByteArray());
    }

    /** Fixes this phone's declaration in a signed EG2 commit that reveals only its hash. */
    public static VerificationSession createCommit(java.security.PrivateKey key, java.security.PublicKey own, java.security.PublicKey contact, model.Declaration declaration, long now, long elapsed, long binding) {
        // Each call draws a fresh id and nonce, so two commits of the same declaration have
        // different hashes. Only the hash enters the signed payload; the nonce and the declaration
        // stay in the returned VerificationSession.
        String id = randomHex(), nonce = randomHex(), sender = fingerprint(own), recipient = fingerprint(contact);
        if (sender.equals(recipient)) throw invalidCodeError();
        String hash = hashDeclaration(id, sender, recipient, nonce, declaration);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            out.writeUTF("EG2:COMMIT"); out.writeUTF(id); out.writeUTF(sender); out.writeUTF(recipient); out.writeLong(now);
            out.writeUTF(hash);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        byte[] payload = bytes.toByteArray();
        // Here the ChallengeData holds the hash in the place where createRequest passes the
        // ChallengeInfo.
        ChallengeData request = new ChallengeData(id, sender, recipient, now, hash, sign("EG2.C.", key, payload), payload);
        return new VerificationSession(request, declaration, nonce, elapsed, binding);
    }

    /** Reads a commit signed by the contact and addressed to this phone. */
    public static ChallengeData parseCommit(String code, java.security.PublicKey contact, java.security.PublicKey own, long now) {
        // The signature is checked with the contact's key before any field is read, so the fields
        // of an unsigned or altered payload are never parsed.
        byte[] payload = verifySignature(code, "EG2.C.", contact);
        ChallengeData request;
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(payload));
            // The tag is read with a limit of 20 and checked first, so a payload of any other type
            // fails here.
            if (!readBoundedString(in, 20).equals("EG2:COMMIT")) throw invalidCodeError();
            String id = readHex(in), sender = readHex(in), recipient = readHex(in);
            long issuedAt = in.readLong();
            String hash = readHex(in);
            // available() != 0 rejects leftover bytes. The sender must be the contact and the
            // recipient this phone, and both are compared with case-sensitive equals.
            if (in.available() != 0 || !sender.equals(fingerprint(contact)) || !recipient.equals(fingerprint(own)) || sender.equals(recipient))
                throw invalidCodeError();
            request = new ChallengeData(id, sender, recipient, issuedAt, hash, code, payload);
        } catch (java.io.IOException e) {
            // A truncated payload surfaces as an EOFException, which is an IOException, and
            // becomes invalidCodeError.
            throw invalidCodeError();
        }
        request.checkNotExpired(now);
        return request;
    }

    /** Signed EG2 reply: DENY, or DECLARE with this phone's own destination, amount and currency. */
    public static String buildDeclare(ChallengeData request, java.security.PrivateKey key, java.security.PublicKey own, java.security.PublicKey contact, model.Declaration declaration, long now) {
        // Replies only to a commit sent by contact to this phone. Writing request.signature ties
        // the reply to that particular request.
        if (!request.recipient.equals(fingerprint(own)) || !request.sender.equals(fingerprint(contact))) throw invalidCodeError();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            out.writeUTF("EG2:DECLARE"); out.writeUTF(request.id); out.writeUTF(request.signature);
            out.writeUTF(request.recipient); out.writeUTF(request.sender);
            // A null declaration means refusal: DENY with no fields. Otherwise DECLARE is followed
            // by the three values in the order hashDeclaration uses.
            if (declaration == null) {
                out.writeUTF("DENY");
            } else {
                out.writeUTF("DECLARE");
                out.writeUTF(declaration.destination); out.writeUTF(declaration.amount); out.writeUTF(declaration.currency);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return sign("EG2.D.", key, bytes.toByteArray());
    }

    // Guard tools: the "Si ya ha ocurrido" signs and their steps, and the file check.
    public static final String[] SCAM_SIGNS = {
            "Di un código de verificación o una contraseña",
            "Hice una transferencia, un Bizum o un pago",
            "Di los datos de mi tarjeta",
            "Instalé una app o dejé que controlaran mi móvil",
            "Abrí un enlace o un archivo que me enviaron",
            "Di mis datos personales o una foto de mi DNI"
    };
    /**
     * Entry i is the step for SCAM_SIGNS[i]. Both arrays hold six entries and must stay aligned.
     */
    public static final String[] INCIDENT_STEPS = {
            "Cambia esa contraseña desde la app o web oficial y cierra las sesiones que no reconozcas. Si era un código del banco, llama a tu banco.",
            "Llama ya a tu banco por el número de su app o de tu tarjeta y pide anular o retener la operación.",
            "Llama a tu banco por el número oficial y bloquea la tarjeta. Revisa los últimos movimientos.",
            "Desinstala la app que te pidieron instalar y apaga los datos y el Wi-Fi mientras llamas a tu banco. No sigas instrucciones de quien te llamó.",
            "No escribas datos en esa página. Revisa Ajustes → Aplicaciones por si se instaló algo que no reconoces.",
            "Guarda pruebas y denuncia en Policía o Guardia Civil; así podrás demostrar que no fuiste tú si usan tus datos."
    };

    /** The steps for the ticked signs, in order, then where to ask for help. */
    public static String buildIncidentSteps(boolean[] ticked) {
        // The loop is bounded by both lengths, so extra ticks are ignored and a shorter array
        // leaves later steps out. Example: {true, false, true} gives steps 0 and 2, each followed
        // by a blank line, then the help sentence.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ticked.length && i < INCIDENT_STEPS.length; i++) {
            if (ticked[i]) text.append("• ").append(INCIDENT_STEPS[i]).append("\n\n");
        }
        // Empty text means nothing was ticked, so the help sentence is left out too.
        if (text.length() == 0) return "Marca al menos una opción para ver los pasos.";
        return text.append("Puedes pedir ayuda gratuita en el 017 de INCIBE. Nadie de tu banco te pedirá códigos ni que instales nada.").toString();
    }

    /**
     * The single document the picker returned: a clip with exactly one item (count 1) or only the
     * data URI (count -1), both content URIs and the same when both are given. Throws otherwise.
     */
    public static String validateSource(int count, String dataString, String itemUri) {
        if (count == 0 || count > 1 || (count == 1 && itemUri == null)) {
            throw new IllegalArgumentException("Elige un único archivo.");
        }
        String source = itemUri != null ? itemUri : dataString;
        // When both URIs are given they must be equal strings; a null source means neither was
        // given.
        if (source == null || (dataString != null && itemUri != null && !dataString.equals(itemUri))) {
            throw new IllegalArgumentException("Origen no compatible.");
        }
        // Only the content scheme passes. file: and http: URIs, and strings without a scheme
        // (getScheme() null), are rejected.
        if (!"content".equals(android.net.Uri.parse(source).getScheme())) {
            throw new IllegalArgumentException("Origen no compatible.");
        }
        return source;
    }

    /** Compares name and header of the first bytes of a file and looks for scam signals in text. */
    public static app.ipc.FileInspection inspectFile(String name, byte[] prefix, boolean truncated) {
        // Findings are added independently, so one file can trigger several of them. prefix holds
        // only the first bytes that were read.
        java.util.ArrayList<String> findings = new java.util.ArrayList<>();
        String header = headerType(prefix);
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        // The extension is everything after the last dot, lower-cased: "foto.PDF" gives "pdf", and
        // "readme" gives an empty string.
        String extension = lower.lastIndexOf('.') < 0 ? "" : lower.substring(lower.lastIndexOf('.') + 1);
        if (prefix.length == 0) findings.add("El archivo está vacío: no hay contenido que revisar.");
        // The characters U+202A to U+202E and U+2066 to U+2069 change the text direction, so a
        // name can be displayed in an order other than the real one.
        if (name.matches(".*[\\u202A-\\u202E\\u2066-\\u2069].*")) {
            findings.add("El nombre contiene caracteres que invierten el texto y pueden ocultar la extensión real.");
        }
        boolean program = extension.matches("apk|exe|scr|bat|cmd|com|msi|js|vbs|jar");
        // Needs a program extension last and a document extension just before it:
        // "factura.pdf.exe" matches, "factura.exe" doesn't.
        if (program && lower.matches(".*\\.(pdf|docx?|xlsx?|jpe?g|png|gif|txt|mp3|mp4|zip)\\.[a-z0-9]+")) {
            findings.add("El nombre tiene una doble extensión: puede hacer pasar un programa por un documento.");
        }
        if (program) findings.add("Es un programa o instalador. No lo abras si no esperabas recibirlo.");
        if (header.startsWith("programa")) findings.add("La cabecera es de un programa ejecutable.");
        // The header label the extension leads one to expect. Unlisted extensions give null and
        // skip the mismatch check. docx, xlsx, pptx, apk and jar expect ZIP because headerType
        // reports all of them under one ZIP label.
        String expected = extension.equals("pdf") ? "PDF" : extension.equals("png") ? "imagen PNG"
                : extension.matches("jpe?g") ? "imagen JPEG" : extension.equals("gif") ? "imagen GIF"
                : extension.matches("zip|docx|xlsx|pptx|apk|jar") ? "ZIP" : extension.matches("txt|csv") ? "texto" : null;
        // startsWith lets "ZIP" match the longer ZIP label. An empty file skips this check because
        // it already has its own finding. Example: "foto.png" with a PDF header adds a mismatch.
        if (expected != null && prefix.length > 0 && !header.startsWith(expected)) {
            findings.add("La extensión ." + extension + " no coincide con la cabecera (" + header + ").");
        }
        // Only prefixes labelled as text go to ScamAnalyzer, cut to at most 10,000 chars after
        // decoding; blank text is skipped.
        if (header.equals("texto")) {
            String text = new String(prefix, java.nio.charset.StandardCharsets.UTF_8);
            if (text.length() > 10_000) text = text.substring(0, 10_000);
            if (!text.trim().isEmpty()) {
                for (String warning : ScamAnalyzer.analyzeText(text).warnings) findings.add("En el texto: " + warning);
            }
        }
        // An empty name is shown as "(sin nombre)". The size passed on is the number of bytes
        // examined.
        return new app.ipc.FileInspection(findings, name.isEmpty() ? "(sin nombre)" : name, header, prefix.length);
    }

    /**
     * Checks run in order and the first match wins. Every label begins with the word inspectFile
     * compares against. With no known signature, any zero byte gives "desconocida"; otherwise the
     * bytes must decode as UTF-8.
     */
    public static String headerType(byte[] b) {
        if (b.length == 0) return "ninguna (archivo vacío)";
        if (startsWith(b, 0x25, 0x50, 0x44, 0x46)) return "PDF";
        if (startsWith(b, 0x50, 0x4B, 0x03, 0x04)) return "ZIP (también Office, APK o JAR)";
        if (startsWith(b, 0x89, 0x50, 0x4E, 0x47)) return "imagen PNG";
        if (startsWith(b, 0xFF, 0xD8, 0xFF)) return "imagen JPEG";
        if (startsWith(b, 0x47, 0x49, 0x46, 0x38)) return "imagen GIF";
        if (startsWith(b, 0x4D, 0x5A)) return "programa de Windows (EXE)";
        if (startsWith(b, 0x7F, 0x45, 0x4C, 0x46)) return "programa ELF";
        if (startsWith(b, 0x52, 0x61, 0x72, 0x21) || startsWith(b, 0x37, 0x7A, 0xBC, 0xAF)) return "archivo comprimido RAR o 7z";
        for (byte value : b) if (value == 0) return "desconocida";
        try {
            // The last three bytes are left out so that a multi-byte UTF-8 character cut off at
            // the end of the prefix doesn't count as invalid. A prefix of three bytes or fewer
            // with no zero byte is therefore always "texto".
            java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b, 0, Math.max(0, b.length - 3)));
            return "texto";
        } catch (java.nio.charset.CharacterCodingException e) {
            return "desconocida";
        }
    }

    /**
     * & 0xFF turns the signed byte into 0 to 255 so it compares with unsigned values; byte -119
     * equals 0x89 (137). An array shorter than the pattern never matches.
     */
    private static boolean startsWith(byte[] b, int... magic) {
        if (b.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) if ((b[i] & 0xFF) != magic[i]) return false;
        return true;
    }
}
