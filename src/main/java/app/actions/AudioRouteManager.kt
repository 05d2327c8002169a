package app.actions

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import devices.DeviceSelector
import app.task.DeferredTask

/**
 * Owns the in-call audio policy - routing, audio mode, audio focus, and the
 * hardware volume-key stream.
 *
 * The platform behind [AudioPlatform] may take over routing; this class
 * decides *when* to apply a route and *what* to report back.
 */
internal class AudioRouteManager(
    context: Context,
    private val routeListener: MainActivityCallback) {

    private val platform: AudioPlatform = CallManager.INSTANCE
    @JvmField val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * This is null for non-Activity contexts, in which case the volume-key stream is never changed
     * or restored.
     */
    private val activity: Activity? = context as? Activity
    @JvmField val handler = Handler(Looper.getMainLooper())

    /** Whether an in-call audio session is active. */
    @Volatile @JvmField var active = false
    /** The intended route. False = earpiece / connected headset. */
    @Volatile @JvmField var speakerphoneOn = false
    /** The value passed to the last [activate] call. */
    @Volatile @JvmField var speakerPreferred = false
    /**
     * Set when an explicit route choice was made. Suppresses the automatic
     * speaker fallback and the one-shot volume restore.
     */
    @Volatile @JvmField var routeLocked = false
    /**
     * One-shot: the first time the speaker route is reported while the
     * fallback is still in effect, STREAM_VOICE_CALL is set to max.
     * Later route changes leave the user's volume alone.
     */
    @JvmField var volumeRestorePending = false
    /** The audio mode we found before claiming [AudioManager.MODE_IN_COMMUNICATION]. */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    /** Track previous route so [onRouteChanged] only reports actual transitions. */
    private var lastRoute = ""
    /** Tracks whether we started BT SCO so we don't stop someone else's. */
    private var bluetoothScoStarted = false
    private var savedVolumeStream: Int? = null
    private var focusRequest: AudioFocusRequest? = null

    private val deviceCallback = AudioDeviceWatcher(this)

    /** Posted once, shortly after a session is activated. */
    private val retryTask = RouteUpdateTask(0, this)

    /**
     * Claims audio focus and routes through the appropriate endpoint.
     *
     * @param preferSpeaker Whether the speaker should be used when no
     * headset is available.
     */
    @Synchronized
    fun activate(preferSpeaker: Boolean) {
        if (active) {
            if (speakerPreferred != preferSpeaker) {
                speakerPreferred = preferSpeaker
                // While the route is locked, the existing speaker intent is kept and only the
                // focus flag changes.
                if (!routeLocked) speakerphoneOn = preferSpeaker && !isHeadsetAvailable()
                // The volume restore is re-armed only while the automatic speaker fallback
                // applies.
                volumeRestorePending = preferSpeaker && speakerphoneOn && !routeLocked && !isHeadsetAvailable()
                applyRoute()
            } else {
                // A repeated call with the same flag only queues a refresh.
                scheduleUpdate()
            }
            return
        }
        // Ringtone and communication modes are saved as MODE_NORMAL, so deactivate never puts the
        // device back into a ringing or call mode we may have caused.
        savedAudioMode = when (audioManager.mode) {
            AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_COMMUNICATION -> AudioManager.MODE_NORMAL
            else -> audioManager.mode
        }
        // This is captured before applyRoute switches the volume keys to STREAM_VOICE_CALL, so
        // deactivate can put it back.
        savedVolumeStream = activity?.volumeControlStream
        speakerPreferred = preferSpeaker
        routeLocked = false
        speakerphoneOn = preferSpeaker && !isHeadsetAvailable()
        volumeRestorePending = preferSpeaker && speakerphoneOn
        active = true
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).setOnAudioFocusChangeListener(AudioFocusHandler(0, this), handler)
            .build()
        // A failed focus request is ignored, and routing still proceeds.
        try { audioManager.requestAudioFocus(focusRequest!!) } catch (_: RuntimeException) {}
        audioManager.registerAudioDeviceCallback(deviceCallback, handler)
        applyRoute()
        // Removing any pending retry first keeps at most one queued, 300 ms after activation.
        handler.removeCallbacks(retryTask)
        handler.postDelayed(retryTask, POST_FOCUS_RETRY_MS)
    }

    /** Releases audio focus and restores the previous audio mode. */
    @Synchronized
    fun deactivate() {
        if (!active) return
        // Flags are cleared first, so the closing onRouteChanged sees an inactive session. It
        // reports "inactive" and skips the volume restore.
        active = false; speakerphoneOn = false; speakerPreferred = false; routeLocked = false; volumeRestorePending = false
        handler.removeCallbacks(retryTask)
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            if (bluetoothScoStarted) { audioManager.stopBluetoothSco(); @Suppress("DEPRECATION") run { audioManager.isBluetoothScoOn = false }; bluetoothScoStarted = false }
            @Suppress("DEPRECATION") run { audioManager.isSpeakerphoneOn = false }; audioManager.mode = savedAudioMode
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } catch (_: RuntimeException) {}
        savedVolumeStream?.let { activity?.volumeControlStream = it }; savedVolumeStream = null; focusRequest = null
        onRouteChanged()
    }

    /** Applies the current speaker intent and reports whether the device accepted it. */
    fun applyRoute(): Boolean {
        var routed = false
        try {
            // applyRoute is not synchronized and may run from posted tasks after deactivate, so it
            // does nothing once the session has ended.
            if (!active) return false
            // Hardware volume keys control the voice-call stream.
            activity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
            // Let the platform handle the route if it can.
            platform.setSpeakerEnabled(speakerphoneOn)?.let {
                onRouteChanged()
                return it
            }

            // Otherwise route through AudioManager directly.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speakerphoneOn

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val hasBtSco = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                // SCO is only started when the route is not the speaker, a SCO output exists and
                // we have not already started it. It is only stopped when we started it.
                if (!speakerphoneOn && hasBtSco && !bluetoothScoStarted) {
                    audioManager.startBluetoothSco()
                    @Suppress("DEPRECATION")
                    audioManager.isBluetoothScoOn = true
                    bluetoothScoStarted = true
                } else if (speakerphoneOn && bluetoothScoStarted) {
                    audioManager.stopBluetoothSco()
                    @Suppress("DEPRECATION")
                    audioManager.isBluetoothScoOn = false
                    bluetoothScoStarted = false
                }

                @Suppress("DEPRECATION")
                routed = audioManager.isSpeakerphoneOn == speakerphoneOn
            } else {
                val availableDevices = audioManager.availableCommunicationDevices
                val targetType = DeviceSelector.selectDeviceType(
                    availableDevices.map { it.type },
                    speakerphoneOn)
                    ?: return false
                val target = availableDevices.first { it.type == targetType }

                // There are three attempts in order: the target is already selected, a plain set,
                // then clear and set again. The route counts as applied if any of them succeeds.
                routed = audioManager.communicationDevice?.id == target.id ||
                    audioManager.setCommunicationDevice(target) ||
                    run {
                        audioManager.clearCommunicationDevice()
                        audioManager.setCommunicationDevice(target)
                    }
            }
        } catch (_: RuntimeException) {
        }
        onRouteChanged()
        return routed
    }

    /**
     * Whether a headset or other non-earpiece endpoint is available, either
     * per the platform or among the device's audio outputs.
     * Used to decide whether the speaker fallback should run.
     */
    fun isHeadsetAvailable(): Boolean {
        return try {
            // A platform-reported endpoint short-circuits the device scan.
            platform.hasAlternateEndpoint() || run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.availableCommunicationDevices.any {
                        // BLE headsets are only considered on API 31+, where
                        // availableCommunicationDevices lists them.
                        it.type in arrayOf(
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                            AudioDeviceInfo.TYPE_USB_HEADSET
                        )
                    }
                } else {
                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                        it.type in arrayOf(
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET
                        )
                    }
                }
            }
        } catch (_: RuntimeException) {
            // A query failure counts as no headset, which lets the speaker fallback apply.
            false
        }
    }

    /**
     * Returns "speaker", "headset", "earpiece", "unknown", or "inactive",
     * or the route reported by the platform.
     */
    fun computeRoute(): String =
        try {
            when {
                !active -> "inactive"
                // Without an active platform call, the route is read from AudioManager. Otherwise
                // the platform's value is reported.
                platform.getActiveCallRoute() == null -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        when (audioManager.communicationDevice?.type) {
                            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                            AudioDeviceInfo.TYPE_BLE_HEADSET,
                            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                            AudioDeviceInfo.TYPE_WIRED_HEADSET,
                            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                            AudioDeviceInfo.TYPE_USB_HEADSET -> "headset"
                            else -> "unknown"
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        when {
                            audioManager.isSpeakerphoneOn -> "speaker"
                            // Wired is checked before Bluetooth, so either reports "headset".
                            audioManager.isWiredHeadsetOn -> "headset"
                            audioManager.isBluetoothScoOn -> "headset"
                            else -> "earpiece"
                        }
                    }
                }
                else -> platform.getActiveCallRoute() ?: "unknown"
            }
        } catch (_: RuntimeException) {
            "unknown"
        }

    /** Applies the one-shot volume restore and reports route transitions to the listener. */
    fun onRouteChanged() {
        val route = computeRoute()
        if (volumeRestorePending) {
            // Only raise the volume while the speaker fallback is still in effect.
            if (active && speakerPreferred && !routeLocked && !isHeadsetAvailable()) {
                // The volume restore fires only once the speaker is actually reported. It stays
                // pending until then.
                if (route == "speaker") {
                    volumeRestorePending = false
                    // Flags 0 set the max voice-call volume without showing volume UI.
                    try { audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0) } catch (_: RuntimeException) {}
                }
            } else volumeRestorePending = false
        }
        // lastRoute starts empty, so the first computed route is always reported. After that, only
        // changes are reported.
        if (route != lastRoute) { lastRoute = route; routeListener.invoke(route) }
    }

    /** Posts a route refresh to the main thread. */
    fun scheduleUpdate() {
        // Once inactive, nothing is posted.
        if (!active) return
        handler.post(DeferredTask(12, this))
    }

    companion object {
        private const val POST_FOCUS_RETRY_MS = 300L
    }
}
