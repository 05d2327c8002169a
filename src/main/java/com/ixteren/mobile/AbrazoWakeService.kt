/*
 * Runs a foreground service that listens offline with Vosk for the wake word «Abrazo» and for
 * spoken commands, tied to the chat id held by a Session. onStartCommand builds the Session and
 * queues a ServiceTask on the single-thread executor, and startListening later opens a Recognizer
 * and SpeechService on whichever model fits the session. Results come back to onResult, which
 * filters them by word confidence and either speaks a prompt (wake) or queues a ModelTask
 * (command), stopping the microphone first in both cases. Session state guards every entry point,
 * and the companion's instance and status fields expose the service's state to other code.
 */
package com.ixteren.mobile

import core.ServiceTask
import tasks.ModelTask

import foreground.ForegroundCompat

import voice.ChatIdProvider
import voice.CommandEvent
import voice.Matcher
import voice.ReadyCallback
import voice.Session
import voice.SessionState
import voice.SpeakCallback
import voice.Speaker
import voice.Turn
import voice.VoiceRegistry
import voice.WakeEvent
import voice.WakeRunnable

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.widget.Toast

import java.util.concurrent.Executors

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

import settings.VoiceWakeSettings

/**
 * The service is its own RecognitionListener, so onResult, onError and onTimeout arrive from the
 * SpeechService that startListening creates.
 */
class AbrazoWakeService : Service(), RecognitionListener {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Work runs in submission order on one thread: the ServiceTask from start, ModelTask commands,
     * and the ModelTask queued in onDestroy just before shutdown, which still runs because
     * shutdown lets queued tasks finish.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * startListening uses callModel while the session is in a call and defaultModel otherwise, and
     * it does nothing while the chosen one is still null.
     */
    var defaultModel: Model? = null
    var callModel: Model? = null
    var speechService: SpeechService? = null
    var recognizer: Recognizer? = null
    var wakeLock: PowerManager.WakeLock? = null
    var started = false
    var destroyed = false
    /**
     * Volatile because it can be read and written off the main thread; while true, a start command
     * only reposts resumeTask instead of building a new session.
     */
    @Volatile var suspended = false
    /**
     * Set by onError to five seconds past the current elapsedRealtime.
     */
    var retryAt = 0L
    /**
     * Reloaded from preferences on every start; it picks the Matcher, the spoken prompt and the
     * wake-only filter that onResult applies to languages other than "es".
     */
    var language = "es"
    var session: Session? = null
    var speaker: Speaker? = null

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        instance = this
        status = "preparing"
    }

    /**
     * destroyed is set before stopListening so that no "paused" notification is posted and
     * canListen turns false; the models are moved into locals and nulled so that only the executor
     * task holds them.
     */
    override fun onDestroy() {
        if (instance === this) {
            instance = null
            if (status != "error") status = "stopped"
        }
        destroyed = true
        session?.let {
            it.chatId = ""
            it.reset()
        }
        mainHandler.removeCallbacksAndMessages(null)
        speaker?.also { it.stop(); it.tts?.shutdown(); it.tts = null }
        speaker = null
        stopListening()
        val oldDefault = defaultModel
        val oldCall = callModel
        defaultModel = null
        callModel = null
        executor.execute(ModelTask(oldCall, 10, oldDefault))
        executor.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop action: it clears the session, removes the stored
        // "account" preference and resets the registry before stopping.
        if (intent?.action == STOP) {
            resetSession()
            getSharedPreferences("abrazo-voice-v1", MODE_PRIVATE).edit().remove("account").apply()
            VoiceRegistry.instance.reset()
            stopService(Intent(this, AbrazoWakeService::class.java))
            stopSelf()
            return START_NOT_STICKY
        }
        if (!canListen()) {
            resetSession()
            stopSelf()
            return START_NOT_STICKY
        }
        language = getSharedPreferences("abrazo-voice-v1", MODE_PRIVATE).getString("language", "es") ?: "es"
        // The foreground notification is posted on every start that passes canListen, before any
        // other work.
        showNotification(if (suspended) "Escucha preparada; se reanudará al salir de la app" else "Preparando escucha local · $language")
        if (suspended) {
            mainHandler.removeCallbacks(resumeTask)
            mainHandler.post(resumeTask)
        }
        // started stops repeated start commands from replacing a live session; later starts only
        // refresh the notification.
        if (!suspended && !started) {
            suspended = false
            started = true
            // With a blank chat id the session keeps its reset state and an empty chatId, so
            // canListen returns false from then on. With id "A" it becomes PASSIVE and stays valid
            // only while the provider still returns "A".
            val newSession = Session(Matcher(language))
            val chatId = ChatIdProvider(this).chatId()
            newSession.chatId = ""
            newSession.reset()
            if (chatId.isNotBlank()) {
                newSession.chatId = chatId
                newSession.state = SessionState.PASSIVE
            }
            session = newSession
            // Models are loaded off the main thread
            executor.execute(ServiceTask(this, 0))
        }
        return START_STICKY
    }

    /**
     * Before any session exists, passing the settings checks is enough. After that, the session's
     * chatId must be non-empty and equal the provider's current id, so a session for "A" stops
     * once the provider returns "B".
     */
    fun canListen(): Boolean {
        if (!destroyed && VoiceWakeSettings.isEnabled(this) && VoiceWakeSettings.isConfigured(this) && VoiceWakeSettings.hasMicrophone(this)) {
            val current = session ?: return true
            val chatId = ChatIdProvider(this).chatId()
            return current.chatId.isNotEmpty() && current.chatId == chatId
        }
        return false
    }

    /**
     * A true result makes startListening() and onResult() back off. Any audio mode other than
     * MODE_NORMAL, such as a call or ringtone, counts, and so does forceListen: the system
     * recogniser (AbrazoRecognitionService) has taken the microphone for its own listening.
     */
    fun isAppActiveOrInCall(): Boolean {
        if (forceListen) return true
        val interactive = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        if (VoiceWakeSettings.appInForeground) return true
        if (VoiceWakeSettings.requireInteractive && interactive) return true
        return (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode != AudioManager.MODE_NORMAL
    }

    /**
     * resumeTask is posted by onStartCommand while suspended; timeoutTask is posted five minutes
     * after listening starts and removed by stopListening.
     */
    val resumeTask = WakeRunnable(this, 0)
    val timeoutTask = WakeRunnable(this, 1)

    /**
     * Returns without effect when listening is not allowed, the session is SPEAKING or RESOLVING,
     * or the model is missing. Any failure while starting, including check() on a false
     * startListening, resets the session, sets status "error" and stops the service.
     */
    fun startListening() {
        if (!canListen() || isAppActiveOrInCall()) return
        val current = session
        if (current != null && (current.state == SessionState.SPEAKING || current.state == SessionState.RESOLVING)) return
        val model = if (current != null && current.inCall()) callModel else defaultModel
        if (model == null) return
        try {
            val newRecognizer = Recognizer(model, 16000f).apply { setWords(true) }
            recognizer = newRecognizer
            val service = SpeechService(newRecognizer, 16000f)
            check(service.startListening(ChatIdProvider(this, newRecognizer)))
            speechService = service
            // The lock is not reference-counted, so a single release frees it; its ten-minute cap
            // outlasts the five-minute timeoutTask.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ABRAZO360:voice").apply {
                setReferenceCounted(false); acquire(10*60*1000L)
            }
            mainHandler.postDelayed(timeoutTask, 5*60*1000L)
            status = "listening"
            val inCall = session?.inCall() == true
            showNotification(if (inCall) "Di a quién llamar · $language" else "Escuchando «Abrazo» · órdenes en $language · en el móvil")
        } catch (_: Exception) {
            resetSession()
            status = "error"
            Toast.makeText(this, "No se pudo iniciar el micrófono. Abre Abrazo por voz para reintentar.", Toast.LENGTH_LONG).show()
            stopSelf()
        }
    }
    /**
     * The fields are nulled before stop and close run, so any late onResult fails its
     * speechService null check.
     */
    fun stopListening() {
        val oldSpeech = speechService
        val hadListening = oldSpeech != null
        val oldRecognizer = recognizer
        speechService = null; recognizer = null
        oldSpeech?.stop(); oldSpeech?.shutdown(); oldRecognizer?.close()
        mainHandler.removeCallbacks(timeoutTask)
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release(); wakeLock = null
        // The status changes to "paused" only when a SpeechService was running, so repeated calls
        // and calls during onDestroy leave the status and notification as they are.
        if (hadListening && !destroyed) {
            status = "paused"
            showNotification("Escucha pausada mientras usas la app o una llamada")
        }
    }

    fun showNotification(body: String) {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel("abrazo-voice", "Escucha Abrazo", NotificationManager.IMPORTANCE_LOW))
        // Request codes 713 and 714 differ, so the stop and open PendingIntents do not replace
        // each other.
        val stop = PendingIntent.getService(this, 713, Intent(this, AbrazoWakeService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = PendingIntent.getActivity(this, 714, Intent(this, VoiceWakeSetupActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(this, "abrazo-voice").setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Abrazo por voz").setContentText(body).setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Detener escucha", stop).build()).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundCompat.start(this, notification)
        else startForeground(714, notification)
    }

    override fun onPartialResult(hypothesis: String?) = Unit
    override fun onResult(hypothesis: String?) {
        // Results are dropped after destroy or stopListening, and while a wake prompt or command
        // is still in progress.
        if (destroyed || speechService == null) return
        val current = session
        if (current != null && (current.state == SessionState.RESOLVING || current.state == SessionState.SPEAKING)) return
        if (!canListen() || isAppActiveOrInCall()) { resetSession(); return }
        // Vosk results are JSON with a "result" array of words, each with a "conf", and a "text"
        // string; unparseable or word-less results are ignored.
        val json = runCatching { JSONObject(hypothesis.orEmpty()) }.getOrNull() ?: return
        val res = json.optJSONArray("result") ?: return
        val confs = (0 until res.length()).map { i -> res.optJSONObject(i)?.optDouble("conf", Double.NaN) ?: Double.NaN }
        val raw = json.optString("text")
        // Outside a call, languages other than "es" only accept the bare wake word: with language
        // "en", "call mom" returns here and "abrazo" goes on.
        if (language != "es" && current?.inCall() != true && Matcher.norm(raw) != "abrazo") return
        // Captured so that a result which ends call mode below can stop listening.
        val callBefore = current?.inCall() == true
        var winner: Any? = null
        if (current != null) {
            val now = SystemClock.elapsedRealtime()
            val state = current.state
            if (state != SessionState.STOPPED && state != SessionState.SPEAKING && state != SessionState.RESOLVING) {
                // Only a phrase whose every word is recognised with confidence between 0.8 and 1 counts
                if (confs.isNotEmpty() && confs.all { it.isFinite() && it >= 0.8 && it <= 1.0 }) {
                    // An expired call window is cleared before matching, so the phrase is matched
                    // outside call mode.
                    if (current.inCall() && now > current.callExpiresAt) current.reset()
                    val heard = Matcher.norm(raw).trim(' ', ',', '.', ';', '!', '¡', '?', '¿')
                    if (heard == "abrazo") {
                        current.reset()
                        current.state = SessionState.SPEAKING
                        // A wake reuses the current turnCounter, whereas a command increments it,
                        // so each command gets its own turn id.
                        winner = WakeEvent(Turn(current.turnCounter, current.chatId))
                    } else {
                        val matcher = current.matcher
                        val command = matcher.match(now, raw)
                        if (command == null) {
                            if (current.inCall()) current.reset()
                        } else {
                            // Zeroing lastMatchAt and callExpiresAt ends any call window once a
                            // command matches.
                            matcher.lastMatchAt = 0L
                            current.callExpiresAt = 0L
                            val turnId = ++current.turnCounter
                            current.state = SessionState.RESOLVING
                            winner = CommandEvent(Turn(turnId, current.chatId), command)
                        }
                    }
                } else {
                    current.reset()
                }
            }
        }
        when (winner) {
            null -> if (callBefore && session?.inCall() != true) stopListening()
            is WakeEvent -> {
                stopListening()
                val tts = speaker ?: Speaker(this, ReadyCallback(this, 0)).also { speaker = it }
                // A language outside these seven yields null and resets the session instead of
                // speaking.
                val prompt = mapOf("es" to "¿Qué necesitas?", "en" to "What do you need?", "de" to "Was brauchst du?", "it" to "Di cosa hai bisogno?", "pt" to "De que precisas?", "fr" to "De quoi as-tu besoin?", "nl" to "Wat heb je nodig?")[language]
                if (prompt == null) resetSession()
                else tts.speak(JSONObject().put("action", "speak").put("text", prompt).put("language", language), SpeakCallback(this, 0, winner))
            }
            is CommandEvent -> {
                stopListening()
                // The command is handed to the executor only after the microphone is stopped, and
                // the session stays RESOLVING until other code changes it.
                executor.execute(ModelTask(this, 11, winner))
            }
        }
    }
    override fun onFinalResult(hypothesis: String?) = Unit
    /**
     * Any recognizer error resets the session, which also stops listening.
     */
    override fun onError(exception: Exception?) { resetSession(); retryAt = SystemClock.elapsedRealtime() + 5_000 }
    override fun onTimeout() { resetSession() }
    /**
     * Resets the session before stopping speech and the microphone; after onDestroy, speaker is
     * null and only the session and microphone are affected.
     */
    fun resetSession() {
        session?.reset()
        speaker?.stop()
        stopListening()
    }

    companion object {
        const val STOP = "abrazo.voice.STOP"
        @JvmField @Volatile var instance: AbrazoWakeService? = null
        /**
         * The status values set in this class are "preparing", "listening", "paused", "error" and
         * "stopped", and onDestroy keeps "error" instead of overwriting it.
         */
        @JvmField @Volatile var status = "stopped"; var lastStartTime = 0L
        /**
         * While true, isAppActiveOrInCall reports busy, so startListening returns early and
         * onResult resets the session.
         */
        @JvmField var forceListen = false
    }
}
