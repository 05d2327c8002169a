/*
 * Exposes native Android features to the web page loaded in the activity's WebView, with one
 * @JavascriptInterface method per page request. Queries such as permissions, notification
 * channels, network type and audio route are answered on the calling thread, while work that
 * touches the UI is posted with runOnUiThread and returns before it runs. copySensitiveText,
 * startFamilyTracking and every voice note method first check onTrustedPage. Voice notes share one
 * object from activity.voiceNotes(), locked on each call: voiceBegin, then voiceAppend chunks,
 * then voiceCommit, after which voicePlay, voicePause, voiceSeek, voiceSpeed and voiceStatus act
 * on the loaded note. The incoming call methods read the activity's launch intent and its
 * incomingAnswered and callActionConsumed flags.
 */
package app.actions

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PersistableBundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import care.CareFramer
import com.google.android.gms.common.ConnectionResult
import com.jalnobex.app.SocialNotificationGuard
import com.ixteren.mobile.FamilyLocationService
import com.ixteren.mobile.MainActivity
import devices.DeviceSelector
import family.FamilyTrackingStarter
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import util.UpdateResolver

class WebAppBridge(val activity: MainActivity) {

    // The guarded methods need a trusted page. A WebView answers only on the UI thread, so the
    // page URL is read there (the bridge runs on its own thread).
    private fun onTrustedPage(): Boolean {
        // Content not marked trusted fails at once, without asking the WebView.
        if (!activity.trustedContentLoaded) return false
        // On the main thread the URL is read directly, because posting a task and then waiting
        // would block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return UpdateResolver.isAppUrl(activity.webView.url)
        val task = FutureTask { UpdateResolver.isAppUrl(activity.webView.url) }
        activity.runOnUiThread(task)
        // The FutureTask lets the bridge thread wait for the UI thread's answer; if it is not
        // answered within 2 seconds, or it throws, the page counts as untrusted.
        return runCatching { task.get(2, TimeUnit.SECONDS) }.getOrDefault(false)
    }

    @JavascriptInterface
    fun isCallOnlyMode(): Boolean = activity.isCallOnly()

    @JavascriptInterface
    fun openLockedCallSetting(target: String) = activity.runOnUiThread {
        activity.openLockedCallSettingsInternal(target)
    }

    @JavascriptInterface
    fun getFcmToken(): String {
        // Any status code other than ConnectionResult.SUCCESS leaves the empty string as the
        // answer.
        val status = CallNotifier.readStatus(activity)
        var token = ""
        // The stored token is only handed out when Play services are available.
        if (status == ConnectionResult.SUCCESS) {
            // A missing key yields the default empty string, so the page cannot tell "no token
            // stored yet" apart from "services unavailable".
            val stored = activity.getSharedPreferences("vobix", Context.MODE_PRIVATE).getString("fcm_token", "")
            if (stored != null) {
                token = stored
            }
        }
        return token
    }

    @JavascriptInterface
    fun refreshPushToken() = activity.runOnUiThread(activity::refreshPushTokenInternal)

    @JavascriptInterface
    fun getGenesisSocialStatus(): String = SocialNotificationGuard.explanationText(activity)

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getLockedCallReadiness(): String = try {
        // A RuntimeException from the readiness lookup yields "{}", so the page still receives a
        // parseable JSON object.
        DeviceSelector.readiness(activity).toString()
    } catch (error: RuntimeException) {
        "{}"
    }

    @JavascriptInterface
    fun requestCallPermissions(type: String) = activity.runOnUiThread { activity.requestCallPermissionsInternal(type) }

    @JavascriptInterface
    fun requestNotificationPermission() = activity.runOnUiThread(activity::requestNotificationPermissionInternal)

    @JavascriptInterface
    fun requestMediaPermissions() = activity.runOnUiThread(activity::requestMediaPermissionsInternal)

    @JavascriptInterface
    fun hasCallPermissions(type: String): Boolean {
        // Only the exact string "video" also needs the camera; "audio", "" or any other type
        // checks the microphone alone.
        val video = type == "video"
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            (!video || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean = activity.hasNotifications()

    @JavascriptInterface
    fun hasCallNotificationPermission(): Boolean {
        // With the app-level notification switch off the answer is false, whatever the channel
        // says.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) return false
        val channel = activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("vobix_calls_chime_v2")
        // A channel that has not been created yet counts as allowed; an existing one must be at
        // IMPORTANCE_HIGH or above, the level at which call alerts can appear as heads-up
        // notifications.
        return channel == null || channel.importance >= NotificationManager.IMPORTANCE_HIGH
    }

    @JavascriptInterface
    fun hasMessageNotificationPermission(): Boolean {
        if (!activity.hasNotifications()) return false
        // A missing channel also counts as allowed here, since a null importance is not equal to
        // IMPORTANCE_NONE; only a channel the user has blocked gives false.
        return activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("vobix_messages")?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * canUseFullScreenIntent exists only from API 34, so earlier releases report true without
     * asking.
     */
    @JavascriptInterface
    fun hasFullScreenCallPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            activity.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()

    @JavascriptInterface
    fun hasExternalCallAudio(): Boolean = activity.audioRouteManager().isHeadsetAvailable()

    @JavascriptInterface
    fun getCallAudioRoute(): String = activity.audioRouteManager().computeRoute()

    @JavascriptInterface
    fun setSpeakerphoneOn(enabled: Boolean): Boolean {
        val router = activity.audioRouteManager()
        // Locks the router so that the three fields below and applyRoute are seen together by any
        // other code synchronizing on the same object.
        synchronized(router) {
            // A manual choice only applies while call audio is being managed.
            if (router.active) {
                // When active, the route is marked locked and volumeRestorePending is cleared
                // before the choice is stored, and applyRoute's result is returned; when inactive
                // nothing changes and false is returned.
                router.routeLocked = true
                router.volumeRestorePending = false
                router.speakerphoneOn = enabled
                return router.applyRoute()
            }
        }
        return false
    }

    /**
     * Runs scheduleUpdate on the calling bridge thread, unlike resetCallAudio below, which is
     * posted to the UI thread.
     */
    @JavascriptInterface
    fun reapplyCallAudio() = activity.audioRouteManager().scheduleUpdate()

    @JavascriptInterface
    fun resetCallAudio() = activity.runOnUiThread(activity::resetCallAudioInternal)

    @JavascriptInterface
    fun hasMediaPermissions(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun startSeniorDictation(language: String): Boolean = activity.runOnUiThread {
        activity.startSeniorDictationInternal(language)
    }.let { true }

    @JavascriptInterface
    fun stopSeniorDictation() = activity.runOnUiThread(activity::stopSeniorDictationInternal)

    @JavascriptInterface
    fun supportsPrivateDictation(): Boolean = try {
        // The SDK check comes first, so isOnDeviceRecognitionAvailable, an API 31 method, is never
        // called on older releases; any exception also reports false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
    } catch (error: Exception) {
        false
    }

    @JavascriptInterface
    fun setCareFramingEnabled(enabled: Boolean) = activity.runOnUiThread { activity.setCareFramingEnabledInternal(enabled) }

    @JavascriptInterface
    @Synchronized
    fun detectCareFace(dataUrl: String): String {
        val now = SystemClock.elapsedRealtime()
        // Throttles to one frame per second on the monotonic elapsedRealtime clock: with
        // lastCareFrame at 5000, a frame at 5600 is refused and one at 6000 is analysed. Refused
        // frames do not move lastCareFrame, and both refusal causes return the same JSON.
        if (!activity.careSupported || now - activity.lastCareFrame < 1_000L) {
            return "{\"supported\":false}"
        }
        activity.lastCareFrame = now
        return CareFramer.frame(dataUrl)
    }

    /**
     * Every condition must hold: a call-only screen, not yet answered, launched for video, the
     * controls view tagged for incoming video, the same call id as the launch intent, and
     * CallNotifier still treating the call as active given the intent's expiry (0 when that extra
     * is absent).
     */
    @JavascriptInterface
    fun hasIncomingVideoControls(callId: String): Boolean =
        activity.isCallOnly() && !activity.incomingAnswered &&
            activity.intent.getBooleanExtra("video", false) &&
            activity.incomingControls?.tag == "incomingVideoControls" &&
            callId == activity.intent.getStringExtra("call_id") &&
            CallNotifier.instance.isActiveCall(
                activity,
                callId,
                activity.intent.getLongExtra("expires", 0L),
            )

    @JavascriptInterface
    fun openCallNotificationSettings() = activity.runOnUiThread(activity::openCallNotificationSettingsInternal)

    @JavascriptInterface
    fun openMessageNotificationSettings() = activity.runOnUiThread(activity::openMessageNotificationSettingsInternal)

    @JavascriptInterface
    fun setCameraActive(active: Boolean) = activity.runOnUiThread { activity.setCameraActiveInternal(active) }

    @JavascriptInterface
    fun incomingCameraFrameReady(callId: String) =
        activity.runOnUiThread { activity.incomingCameraFrameReadyInternal(callId) }

    @JavascriptInterface
    fun releaseIncomingCamera(requestId: String) =
        activity.runOnUiThread { activity.releaseIncomingCameraInternal(requestId) }

    @JavascriptInterface
    fun setCallActive(active: Boolean, type: String) = activity.runOnUiThread {
        activity.setCallActiveInternal(active, type)
    }

    @JavascriptInterface
    fun shareAppInvitation(text: String) = activity.runOnUiThread {
        activity.shareAppInvitationInternal(text)
    }

    @JavascriptInterface
    fun saveGeneratedImage(encoded: String, mime: String) = activity.runOnUiThread {
        // Saving and copying share saveGeneratedImageInternal; the final flag is false here and
        // true in copyGeneratedImage.
        activity.saveGeneratedImageInternal(encoded, mime, false)
    }

    @JavascriptInterface
    fun copyGeneratedImage(encoded: String, mime: String) = activity.runOnUiThread {
        activity.saveGeneratedImageInternal(encoded, mime, true)
    }

    @JavascriptInterface
    fun copySensitiveText(text: String): Boolean {
        // Copies only from a trusted page and only non-blank text of at most 4096 characters;
        // anything else returns false without touching the clipboard.
        if (onTrustedPage() &&
            !text.isBlank() && text.length <= 4096
        ) {
            return runCatching {
                val clip = ClipData.newPlainText("Contenido privado de ParlexTalk", text)
                val description = clip.description
                // The description may carry no extras bundle, so a new one is made and assigned
                // back; any failure in this block, including a missing clipboard service, ends as
                // false.
                val extras = clip.description.extras ?: PersistableBundle()
                // Marks the clip so the system hides it from clipboard previews.
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
                description.extras = extras
                activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
                true
            }.getOrDefault(false)
        }
        return false
    }

    @JavascriptInterface
    fun readDeviceContacts(requestId: String) = activity.runOnUiThread {
        activity.readDeviceContactsInternal(requestId)
    }

    @JavascriptInterface
    fun openAppUpdates() = activity.runOnUiThread(activity::openAppUpdatesInternal)

    @JavascriptInterface
    fun openAppPermissionSettings() = activity.runOnUiThread(activity::openAppPermissionSettingsInternal)

    @JavascriptInterface
    fun openTrackerSettings() = activity.runOnUiThread(activity::openTrackerSettingsInternal)

    @JavascriptInterface
    fun getNetworkType(): String {
        // Transports are checked in the order wifi, ethernet, cellular, so a network reporting
        // both Wi-Fi and cellular is "wifi". No active network gives null capabilities and
        // "unknown", as does any other transport or a RuntimeException.
        var type = "unknown"
        try {
            val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi"
            }
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet"
            }
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "cellular"
            }
        } catch (error: RuntimeException) {
        }
        return type
    }

    @JavascriptInterface
    fun startFamilyTracking(shareId: String, durationMs: Long): Boolean {
        // Requires a normal (not call-only) screen and a trusted page; the session token is read
        // here and passed to FamilyTrackingStarter, so the page never supplies it.
        if (!activity.isCallOnly() && onTrustedPage()) {
            // A failed read becomes an empty token, which the blank check below turns into false.
            val token = runCatching { SessionStore(activity).readSession() }.getOrDefault("")
            if (!token.isBlank()) {
                return FamilyTrackingStarter.start(activity, shareId, token, durationMs)
            }
        }
        return false
    }

    @JavascriptInterface
    fun startFamilyTrackingRequest(shareId: String, durationMs: Long, requestId: String) = activity.runOnUiThread {
        activity.startFamilyTrackingRequestInternal(shareId, durationMs, requestId)
    }

    @JavascriptInterface
    fun stopFamilyTracking() {
        // No page check is made; stopService on a service that is not running has no effect.
        activity.stopService(Intent(activity, FamilyLocationService::class.java))
    }

    @JavascriptInterface
    fun voiceBegin(id: String, totalBytes: Long): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                // Ids must be 8 to 100 letters, digits, underscores or hyphens, which keeps path
                // separators out of the temp file name below.
                val pattern = Pattern.compile("[A-Za-z0-9_-]{8,100}")
                // Uploads are limited to 32 MiB.
                if (!pattern.matcher(id).matches() || 1L > totalBytes || totalBytes >= 33554433L) {
                    return false
                }
                // Any upload still in progress is dropped first, so starting a new one abandons
                // the old.
                notes.clearRecording()
                notes.currentId = id
                notes.expectedBytes = totalBytes
                notes.bytesWritten = 0L
                val file = File(notes.playbackDir, "note-$id.tmp")
                if (file.exists()) {
                    file.delete()
                }
                // The stream is opened in overwrite mode, and the file stays in playbackDir as
                // note-<id>.tmp until voiceCommit hands it to importRecording.
                notes.outputStream = FileOutputStream(file, false)
                notes.tempFile = file
            }
            return true
        }
        return false
    }

    @JavascriptInterface
    fun voiceAppend(id: String, base64: String): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            var appended = false
            synchronized(notes) {
                // Chunks for any id other than the current upload are refused, as is a chunk over
                // 400000 Base64 characters (at most 300000 decoded bytes), before any decoding.
                if (id != notes.currentId || base64.length > 400000) {
                    return false
                }
                // Malformed Base64 gives null, and the call then returns false without changing
                // any state.
                val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
                if (bytes != null) {
                    val written = notes.bytesWritten
                    // A chunk that would pass expectedBytes or the 32 MiB cap is dropped whole:
                    // with 1000 of 1200 expected bytes written, a 300-byte chunk is refused and a
                    // 200-byte one is written.
                    if (bytes.size + written <= notes.expectedBytes && written + bytes.size <= 33554432L) {
                        val stream = notes.outputStream
                        if (stream != null) {
                            // bytesWritten grows only after a successful write; if write throws,
                            // the chunk is not counted and false is returned.
                            appended = runCatching {
                                stream.write(bytes)
                                notes.bytesWritten += bytes.size.toLong()
                                true
                            }.getOrDefault(false)
                        }
                    }
                }
            }
            return appended
        }
        return false
    }

    @JavascriptInterface
    fun voiceCommit(id: String): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            var committed = false
            synchronized(notes) {
                // An incomplete or foreign upload is discarded.
                if (id != notes.currentId || notes.bytesWritten != notes.expectedBytes) {
                    notes.clearRecording()
                    return false
                }
                try {
                    // The descriptor is synced before the stream is closed so the data reaches
                    // storage before import; failures in either step are ignored and the commit
                    // goes on.
                    notes.outputStream?.fd?.sync()
                } catch (error: Throwable) {
                }
                try {
                    notes.outputStream?.close()
                } catch (error: Throwable) {
                }
                notes.outputStream = null
                val file = notes.tempFile
                if (file != null) {
                    // The upload fields are reset before importRecording, so any later voiceAppend
                    // for this id is refused.
                    notes.tempFile = null
                    notes.currentId = ""
                    notes.expectedBytes = 0L
                    notes.bytesWritten = 0L
                    notes.importRecording(id, file)
                    committed = true
                }
            }
            return committed
        }
        return false
    }

    @JavascriptInterface
    fun voicePlay(id: String): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                // The playback methods match against currentName, the loaded note, not currentId,
                // which belongs to the upload in progress.
                if (id == notes.currentName) {
                    val file = notes.currentFile
                    if (file != null && file.exists()) {
                        return runCatching {
                            var player = notes.player
                            // One player is kept in notes.player and reused: only the first play
                            // creates, prepares and wires it, and later calls resume it.
                            if (player == null) {
                                player = MediaPlayer()
                                player.setDataSource(notes.currentFile!!.absolutePath)
                                player.setOnCompletionListener(PlaybackCompletionListener(notes))
                                player.prepare()
                                // A new player plays at normal speed; only another speed is set.
                                if (notes.playbackSpeed != 1.0f) {
                                    player.playbackParams = player.playbackParams.setSpeed(notes.playbackSpeed)
                                }
                                notes.player = player
                            }
                            player.start()
                            // Any exception while creating, preparing or starting yields false;
                            // the player is stored only after prepare and the speed change
                            // succeed.
                            true
                        }.getOrDefault(false)
                    }
                }
                return false
            }
        }
        return false
    }

    @JavascriptInterface
    fun voicePause(id: String): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                if (id == notes.currentName) {
                    return runCatching {
                        // With no player yet, pausing still reports true.
                        notes.player?.pause()
                        true
                    }.getOrDefault(false)
                }
            }
            return false
        }
        return false
    }

    @JavascriptInterface
    fun voiceSeek(id: String, positionMs: Int): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                // Negative positions are refused and positions past the end are clamped: for a
                // 60000 ms note, 90000 seeks to 60000. With no player yet nothing is sought, but
                // true is still returned.
                if (id != notes.currentName || positionMs < 0) {
                    return false
                }
                return runCatching {
                    val player = notes.player
                    if (player != null) {
                        val duration = player.duration
                        player.seekTo(if (positionMs > duration) duration else positionMs)
                    }
                    true
                }.getOrDefault(false)
            }
        }
        return false
    }

    @JavascriptInterface
    fun voiceSpeed(id: String, speed: Float): Boolean {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                // The negated comparisons accept 0.5 to 2.0 inclusive and also refuse NaN, since
                // every comparison with NaN is false.
                if (id != notes.currentName || !(0.5f <= speed) || !(speed <= 2.0f)) {
                    return false
                }
                // Stored before the player check, so a speed chosen before any playback is applied
                // by voicePlay when it creates the player.
                notes.playbackSpeed = speed
                return runCatching {
                    val player = notes.player
                    if (player != null) {
                        // Setting a speed starts a paused player, so a paused note is paused again.
                        val playing = player.isPlaying
                        player.playbackParams = player.playbackParams.setSpeed(speed)
                        if (!playing) player.pause()
                    }
                    true
                }.getOrDefault(false)
            }
        }
        return false
    }

    @JavascriptInterface
    fun voiceStatus(id: String): String {
        if (onTrustedPage()) {
            val notes = activity.voiceNotes()
            synchronized(notes) {
                if (id == notes.currentName) {
                    val player = notes.player
                    // Each player read is wrapped separately, so if one getter throws in the
                    // player's current state, that field falls back to 0 or false while the others
                    // are still reported.
                    val position = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
                    val duration = runCatching { player?.duration ?: 0 }.getOrDefault(0)
                    val playing = runCatching { player != null && player.isPlaying }.getOrDefault(false)
                    // Built by string concatenation; only numbers and booleans are inserted, so no
                    // escaping is needed.
                    return "{\"ready\":true,\"playing\":" + playing + ",\"positionMs\":" +
                        position + ",\"durationMs\":" + duration + "}"
                }
            }
            // A non-matching id and an untrusted page both get the same not-ready reply.
            return "{\"ready\":false}"
        }
        return "{\"ready\":false}"
    }

    @JavascriptInterface
    fun showIncomingCall(payload: String): Boolean {
        val json: JSONObject
        val callId: String
        val callOnly: Boolean
        try {
            // The first try only parses: malformed JSON or a missing or blank callId returns
            // false, since optString gives "" for absent keys.
            json = JSONObject(payload)
            callId = json.optString("callId")
            if (callId.isBlank()) {
                return false
            }
            callOnly = activity.isCallOnly()
        } catch (error: Exception) {
            // These log lines record only stages and flags, never the call id or caller details.
            Log.d("ParlexIncoming", "stage=bridge_rejected reason=invalid_request")
            return false
        }
        try {
            // In call-only mode only the call this screen was opened for may be shown.
            if (callOnly) {
                // The call must be the one in the launch intent, must not yet be answered or
                // closed, and must still be active in CallNotifier for the intent's expiry.
                val samePending = callId == activity.intent.getStringExtra("call_id") &&
                    !activity.incomingAnswered &&
                    CallNotifier.instance.isActiveCall(activity, callId, activity.intent.getLongExtra("expires", 0L))
                Log.d("ParlexIncoming", "stage=bridge_call_only same_pending=$samePending")
                if (!samePending) {
                    return false
                }
            }
            val foreground = MainActivity.inForeground
            Log.d("ParlexIncoming", "stage=bridge_received foreground=$foreground")
            // Only these six keys are passed on; absent keys become empty strings, and any other
            // keys in the payload are ignored.
            val fields = listOf("callId", "conversationId", "callerName", "callerAvatar", "type", "silent")
                .associateWith { json.optString(it) }
            val accepted = CallNotifier.instance.showIncomingCall(activity, fields, foreground, null)
            // A native alert is added only for an accepted call while the app is in the foreground
            // on a normal screen; its expiry comes from the vobix_calls preferences, not from the
            // payload.
            if (accepted && foreground && !activity.isCallOnly()) {
                val expires = activity.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE).getLong("expires", 0L)
                CallNotifier.instance.showNativeAlert(activity, callId, expires)
            }
            Log.d("ParlexIncoming", "stage=notification_request accepted=$accepted foreground=$foreground")
            return accepted
        } catch (error: Exception) {
            Log.d("ParlexIncoming", "stage=bridge_rejected reason=invalid_request")
            return false
        }
    }

    @JavascriptInterface
    fun answerIncomingCall(callId: String) {
        // On the call-only screen for its own call, incomingAnswered is set on the bridge thread
        // before the UI work is posted, so hasIncomingVideoControls and the pending check in
        // showIncomingCall turn false at once.
        if (activity.isCallOnly() && callId == activity.intent.getStringExtra("call_id")) {
            activity.incomingAnswered = true
            activity.runOnUiThread { activity.answerIncomingCallInternal() }
        }
        // This runs for any call id, on either kind of screen.
        CallManager.INSTANCE.setCallActive(callId)
    }

    @JavascriptInterface
    fun closeIncomingCall(callId: String) {
        if (activity.isCallOnly() && callId == activity.intent.getStringExtra("call_id")) {
            // Closing also sets incomingAnswered, which ends the same pending checks that
            // answering does.
            activity.incomingAnswered = true
        }
        // Blank ids skip closeCall.
        if (!callId.isBlank()) {
            CallNotifier.instance.closeCall(activity, callId)
        }
    }

    @JavascriptInterface
    @Synchronized
    fun consumeCallAction(callId: String): String {
        // Hands the launch intent's call_action to the page at most once per activity;
        // @Synchronized keeps two concurrent calls from both reading it before callActionConsumed
        // is set.
        if (!activity.isCallOnly() || activity.callActionConsumed ||
            callId != activity.intent.getStringExtra("call_id")
        ) return ""
        val action = activity.intent.getStringExtra("call_action").orEmpty()
        // Only "accept" or "reject" is handed out; for any other value the flag stays unset, and
        // "" is returned, just as for a wrong id or a second call.
        if (action !in setOf("accept", "reject")) return ""
        activity.callActionConsumed = true
        return action
    }

    @JavascriptInterface
    fun callScreenReady() = activity.runOnUiThread(activity::callScreenReadyInternal)

    @JavascriptInterface
    fun finishCallScreen() = activity.runOnUiThread(activity::finishCallScreenInternal)

    @JavascriptInterface
    fun openStorageTools() = activity.runOnUiThread(activity::openStorageToolsInternal)

    @JavascriptInterface
    fun openGenesisTools(screen: String) = activity.runOnUiThread { activity.openGenesisToolsInternal(screen) }

    @JavascriptInterface
    fun openTrackerControl(control: String, requestId: String) = activity.runOnUiThread {
        // Arguments are passed as requestId, then control, the reverse of this method's parameter
        // order.
        activity.openTrackerControlInternal(requestId, control)
    }

    @JavascriptInterface
    fun startOutgoingCallTone(callId: String, type: String): Boolean {
        if (!activity.isCallOnly()) {
            // Call-only screens always get false; otherwise the call id must be 1 to 128 letters,
            // digits, underscores or hyphens and the type exactly "audio" or "video", and true
            // means only that the tone request was posted.
            val pattern = Pattern.compile("[A-Za-z0-9_-]{1,128}")
            if (pattern.matcher(callId).matches() && listOf("audio", "video").contains(type)) {
                activity.runOnUiThread { activity.startOutgoingCallToneInternal(callId, type) }
                return true
            }
        }
        return false
    }

    @JavascriptInterface
    fun stopOutgoingCallTone(callId: String) = activity.runOnUiThread { activity.stopOutgoingCallToneInternal(callId) }

    /**
     * Reports whether the device supports picture-in-picture at all; whether the user allows it
     * for this app is not checked here.
     */
    @JavascriptInterface
    fun supportsCallMiniWindow(): Boolean =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    @JavascriptInterface
    fun enterCallMiniWindow() = activity.runOnUiThread(activity::enterCallMiniWindowInternal)
}
