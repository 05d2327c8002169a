/*
 * Checks a remote release folder for a newer build of the app, downloads and verifies it, and
 * hands it to the system package installer. checkForUpdate drives the flow. It fetches
 * release.json through fetchUrl, checks the manifest signature and asks UpdateResolver for a
 * release. It then reuses or downloads the APK in filesDir/verified-updates and checks its size,
 * SHA-256, package, version and signer before startInstallSession opens an install session. State
 * between calls lives in the "app_updates" preferences (status, session id, last notified code,
 * automatic flag, base_url) and in inProgress, which admits one check at a time.
 */
package app.actions

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.device.DeviceInfo
import app.release.UpdateResolver
import com.ixteren.mobile.AppUpdateActivity
import com.ixteren.mobile.AppUpdateJobService
import com.ixteren.mobile.AppUpdateReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object UpdateManager {
    private const val PUBLIC_URL = "https://app-updates.example/downloads/"
    /**
     * checkForUpdate sets this with compareAndSet on entry and clears it in its finally block, so
     * a second caller in the meantime gets a busy message instead of running in parallel.
     */
    @JvmField val inProgress = AtomicBoolean(false)

    /**
     * The update server's folder. The setting "base_url" in app_updates points it elsewhere (a
     * local stand-in, for instance); by default it is the maker's server.
     */
    private fun publicUrl(context: Context): String =
        prefs(context).getString("base_url", null)?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("/")) it else "$it/" } ?: PUBLIC_URL

    /**
     * On P and later longVersionCode is read; older releases only offer the int versionCode. The
     * result is the lower bound both for UpdateResolver and for verifyApkSignature.
     */
    fun getVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Defaults to true, so automatic checks run until "automatic" is stored as false.
     */
    @JvmStatic fun isAutoUpdateEnabled(context: Context) = prefs(context).getBoolean("automatic", true)

    @JvmStatic fun setStatus(context: Context, text: String) { prefs(context).edit().putString("status", text).apply() }

    /**
     * Tapping opens AppUpdateActivity, carrying the confirmation intent only when one is given.
     * Request code and notification id are both the fixed 6143, so a new notification replaces the
     * last one and FLAG_UPDATE_CURRENT refreshes the extras of the single pending intent.
     */
    @JvmStatic fun showUpdateNotification(context: Context, title: String, body: String, confirmation: Intent?) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("vobix_updates", "Actualizaciones de IxteRen", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = Intent(context, AppUpdateActivity::class.java)
            .apply { if (confirmation != null) putExtra("confirmation", confirmation) }
        val pending = PendingIntent.getActivity(
            context,
            6143,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, "vobix_updates")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Any exception from posting is swallowed, so a notification problem never aborts
        // checkForUpdate, which calls this mid-flow.
        runCatching { manager.notify(6143, notification) }
    }

    /**
     * Job 6142 repeats every 6 hours (6 × 60 × 60 × 1000 = 21,600,000 ms), only on an unmetered
     * network with the device idle and the battery not low, and it survives reboots. Turning
     * automatic updates off cancels it.
     */
    @JvmStatic fun scheduleUpdateCheck(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (!isAutoUpdateEnabled(context)) {
            scheduler.cancel(6142)
            return
        }
        // An already pending job is kept, so repeated calls do not restart its period.
        if (scheduler.getPendingJob(6142) != null) return
        val job = JobInfo.Builder(6142, ComponentName(context, AppUpdateJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            .setRequiresDeviceIdle(true)
            .setRequiresBatteryNotLow(true)
            .setPersisted(true)
            .setPeriodic(6 * 60 * 60 * 1000L)
            .build()
        scheduler.schedule(job)
    }

    /**
     * Comprueba, descarga, verifica y confía la sesión de instalación al sistema.
     */
    @JvmStatic fun checkForUpdate(context: Context, background: Boolean): String {
        // This return sits before the try, so the finally below never clears a flag that another
        // thread holds.
        if (!inProgress.compareAndSet(false, true)) return "Ya hay una comprobación en curso."
        try {
            // Background runs stop here, before any network access, when automatic updates are off
            // or the user is busy.
            if (background && (!isAutoUpdateEnabled(context) || isUserBusy(context))) {
                return "Se comprobará cuando no estés usando la app."
            }

            // The manifest is read with a 64 KiB cap (DispatchFunction kind 0).
            val metadata = ByteArrayOutputStream().use { out ->
                @Suppress("UNCHECKED_CAST")
                fetchUrl("${publicUrl(context)}release.json", DispatchFunction(0, out) as (InputStream) -> Unit)
                out.toString(Charsets.UTF_8.name())
            }.let(::JSONObject)
            if (!metadata.has("manifestSignature") || !ManifestSignatureVerifier.verify(context, metadata)) {
                throw IllegalArgumentException("La firma del manifiesto de actualización no coincide.")
            }
            // A null result means no applicable newer release. Leftover downloads are deleted, and
            // the same text is both stored as status and returned, since setStatus itself returns
            // Unit.
            val release = UpdateResolver.resolve(metadata, getVersionCode(context), DeviceInfo.current(context))
                ?: run {
                    val updateDir = File(context.filesDir, "verified-updates")
                    updateDir.deleteRecursively()
                    return setStatus(context, "Ya tienes la última versión de Android. Las mejoras web llegan solas.")
                        .let { "Ya tienes la última versión de Android. Las mejoras web llegan solas." }
                }

            val preferences = prefs(context)
            // -1 means no session is recorded.
            val activeSession = preferences.getInt("session", -1)
            // If the recorded session still exists, a background run leaves it alone and reports
            // the stored status. A foreground run abandons it and starts over below.
            if (activeSession >= 0 && context.packageManager.packageInstaller.getSessionInfo(activeSession) != null) {
                if (background) return getStatus(context)
                context.packageManager.packageInstaller.abandonSession(activeSession)
                preferences.edit().remove("session").apply()
            }

            val updateDir = File(context.filesDir, "verified-updates").apply(File::mkdirs)
            // The file keeps its server name, so an earlier verified download is reused without
            // touching the network.
            val apk = File(updateDir, release.file)
            if (!isVerified(apk, release)) {
                // The download lands in update.part and is renamed only after its hash matches, so
                // apk never holds a partial file. The finally deletes the part file on failure;
                // after a successful rename that file no longer exists.
                val temporary = File(updateDir, "update.part")
                try {
                    temporary.outputStream().use { output ->
                        @Suppress("UNCHECKED_CAST")
                        fetchUrl("${publicUrl(context)}${release.file}", BillingFunction(output, release) as (InputStream) -> Unit)
                        // Syncing to storage before isVerified reads the file back.
                        output.fd.sync()
                    }
                    require(isVerified(temporary, release)) { "La descarga no se ha completado. Puedes reintentar." }
                    if (apk.exists()) check(apk.delete())
                    check(temporary.renameTo(apk))
                } finally {
                    temporary.delete()
                }
            }

            // Runs for reused files too, because it checks package, version and signer, which
            // isVerified does not.
            verifyApkSignature(context, apk, release)
            // Keeps only this release's APK in the folder.
            updateDir.listFiles()?.filter { it != apk }?.forEach(File::delete)
            val canInstall = context.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                val status = "Versión ${release.version} lista. Permite las actualizaciones desde IxteRen para instalarla."
                setStatus(context, status)
                // "notified" holds the last notified code, so release code 42 raises the
                // notification once; later checks for 42 only update the status.
                if (preferences.getLong("notified", 0L) != release.code) {
                    showUpdateNotification(context, "Actualización lista", status, null)
                    preferences.edit().putLong("notified", release.code).apply()
                }
                return status
            }
            // Checked again because the download can take long and the user may have opened the
            // app meanwhile; the verified APK stays for the next run.
            if (background && (!isAutoUpdateEnabled(context) || isUserBusy(context))) {
                return "Actualización preparada; se instalará cuando la app esté en reposo."
            }

            startInstallSession(context, apk, release, background)
            return getStatus(context)
        } finally {
            inProgress.set(false)
        }
    }

    /**
     * The text shown for a check that failed. A network or reply failure gets the same words as a
     * refused reply; the checks' own messages are shown as they are.
     */
    @JvmStatic fun failureMessage(error: Throwable): String = when {
        error is java.io.IOException || error is org.json.JSONException -> "No se pudo comprobar la actualización. Inténtalo de nuevo."
        error.message.isNullOrBlank() || error.message == "Failed requirement." -> "La actualización no supera las comprobaciones. Conservas tu versión."
        else -> error.message!!
    }

    /**
     * getMyMemoryState fills in this process's importance, where lower numbers are more prominent,
     * so both foreground and visible count as busy, as does a phone or VoIP call.
     */
    fun isUserBusy(context: Context): Boolean {
        val process = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(process)
        val audioMode = context.getSystemService(AudioManager::class.java)!!.mode
        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
            audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION
    }

    fun isVerified(file: File, release: AppUpdateRelease): Boolean {
        // The length check skips hashing files of the wrong size.
        if (!file.isFile || file.length() != release.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(16384)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits (0x0A → "0a", -1 → "ff"), and the comparison
        // is exact, so release.sha256 must be lowercase hex.
        return digest.digest().joinToString("") { "%02x".format(it) } == release.sha256
    }

    fun startInstallSession(
        context: Context,
        apk: File,
        release: AppUpdateRelease,
        background: Boolean
    ) {
        val installer = context.packageManager.packageInstaller
        // A full install naming this package, so the session can only update this app. On S and
        // later, background runs ask for no user action and foreground runs require it.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setAppLabel("IxteRen")
            setSize(release.bytes)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(if (background) {
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                } else {
                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                })
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageIntentUtil.markDownloadedFile(this)
            }
        }

        // The session is created outside the try, so the catch can abandon it whatever step fails.
        val sessionId = installer.createSession(params)
        prefs(context).let { preferences ->
            try {
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, release.bytes).use { output ->
                        apk.inputStream().use { input ->
                            copyLimited(input, output, release.bytes)
                        }
                        session.fsync(output)
                    }
                    val intent = Intent(context, AppUpdateReceiver::class.java)
                        .setAction("com.ixteren.mobile.UPDATE_STATUS")
                    // The installer writes its status extras into this intent, which needs a
                    // mutable PendingIntent on S and later. Using sessionId as request code keeps
                    // each session's intent distinct.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    // commit() is synchronous, so the session id and status are stored before the
                    // installer can broadcast a result to AppUpdateReceiver.
                    preferences
                        .edit()
                        .putInt("session", sessionId)
                        .putString("status", "Android está preparando la actualización ${release.version}.")
                        .commit()
                    session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
                }
            } catch (error: Exception) {
                // The session is abandoned and forgotten, then the error is rethrown to
                // checkForUpdate's caller.
                runCatching { installer.abandonSession(sessionId) }
                preferences.edit().remove("session").apply()
                throw error
            }
        }
    }

    /**
     * The archive must have this package's name, a version code equal to the manifest's and higher
     * than the installed one, and exactly one signer whose certificate SHA-256, in lowercase hex,
     * equals release.certificate. No signers or several signers are rejected.
     */
    fun verifyApkSignature(context: Context, apk: File, release: AppUpdateRelease) {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
        } ?: error("Android no reconoce esta actualización.")

        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
        require(
            packageInfo.packageName == context.packageName &&
                archiveCode == release.code &&
                archiveCode > getVersionCode(context)
        )
        if (signatures != null && signatures.size == 1) {
            val certificate = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())
                .joinToString("") { "%02x".format(it) }
            if (certificate == release.certificate) return
        }
        throw IllegalArgumentException("La firma de la actualización no coincide.")
    }

    /**
     * The total is checked before writing, so with a limit of 100 and reads of 64 and 64 the
     * second chunk (total 128) is never written. An interrupt between reads ends the loop with
     * InterruptedException.
     */
    @JvmStatic fun copyLimited(input: InputStream, output: OutputStream, limit: Long) {
        val buffer = ByteArray(16384)
        var total = 0L
        while (!Thread.currentThread().isInterrupted) {
            val count = input.read(buffer)
            if (count < 0) return
            total += count
            require(total <= limit) { "La descarga supera el tamaño permitido." }
            output.write(buffer, 0, count)
        }
        throw InterruptedException()
    }

    fun fetchUrl(url: String, reader: (InputStream) -> Unit) {
        // The cast admits only https URLs; a plain http base_url fails here.
        val connection = URL(url).openConnection() as HttpsURLConnection
        // With redirects off, any 3xx counts as a non-200 reply and fails below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("No se pudo comprobar la actualización. Inténtalo de nuevo.")
            }
            // The reader runs inside use, so the stream is closed, and disconnect follows in the
            // finally even when the reader throws.
            connection.inputStream.use(reader)
        } finally {
            connection.disconnect()
        }
    }

    private fun UpdateManager.prefs(context: Context) =
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * The default text applies when no status has been stored; the trailing ?: "" only makes the
     * type non-null.
     */
    @JvmStatic fun getStatus(context: Context) = prefs(context).getString("status", "Los cambios de la web llegan automáticamente. Activa el permiso para recibir también nuevas versiones de Android.") ?: ""
}
