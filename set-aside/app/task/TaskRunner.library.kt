// Set aside from src/main/java/app/task/TaskRunner.kt: the kinds of that merged Runnable that are
// library internals (Play Billing glue, datatransport, CameraX, emoji2, Firebase) which no app code
// reaches and which the real libraries provide. Not compiled; kept for reference.
import android.hardware.camera2.CameraCaptureSession
import android.util.ArrayMap
import android.util.Log
import android.view.Surface
import androidx.emoji2.text.j_2
import androidx.emoji2.text.o_2
import androidx.lifecycle.x_2
import androidx.lifecycle.z_2
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import app.actions.ConstructorTag
import app.backend.DecoratingBackend
import app.callback.ResultCallback
import app.camera.CameraSessionHost
import app.camera.RequestListener
import app.capture.CameraStateValue
import app.capture.CaptureCallback
import app.completion.TaskCompleter
import app.concurrent.CompletionHandler
import app.event.EventContext
import app.event.EventPayload
import app.fetch.FetchTarget
import app.holder.Encryptor
import app.intents.IntentProcessor
import app.messaging.Declaration
import app.monitor.RequestMonitor
import app.purchases.PurchasesResult
import app.requests.TrackedRequest
import app.sessions.SessionStateForwarder
import app.sessions.StateHolder
import app.store.GuardedStore
import app.support.EmojiFontLoader
import app.support.SurfaceViewPreview
import app.surface.PreviewSurfaceRequest
import app.surface.Session
import app.transport.DeferredTask
import app.transport.TransportScheduler
import app.util.Logs
import app.wrapper.DeviceInfo

    /**
     * Each secondary constructor pins the kind: 1 for a normalizer, 3 for a fetch target, 5 for a
     * scheduler. The tag argument only tells the overloads apart and is not stored; the context
     * becomes the payload and the event becomes the extra.
     */
    constructor(normalizer: PhoneNormalizer, session: Session, handler: CompletionHandler) : this(normalizer, session, handler, 1)
    constructor(fetchTarget: FetchTarget, session: Session, handler: CompletionHandler) : this(fetchTarget, session, handler, 3)
    constructor(scheduler: TransportScheduler, context: EventContext, tag: ConstructorTag, event: EventPayload) : this(scheduler, context, event, 5)

            /**
             * Exactly one of the two runnables runs: the payload when the normalizer is enabled,
             * otherwise the extra.
             */
            0 -> if ((target as PhoneNormalizer).enabled) {
                (payload as Runnable).run()
            } else {
                (extra as Runnable).run()
            }
            1 -> {
                val session = this.payload as Session
                val handler = this.extra as CompletionHandler
                val normalizer = target as PhoneNormalizer
                // Complete sits inside the try, so a RuntimeException from either update or
                // complete reaches fail. Checked exceptions and Errors propagate without notifying
                // the handler.
                try {
                    normalizer.delegate.update(session)
                    handler.complete(null)
                } catch (e1: RuntimeException) {
                    handler.fail(e1)
                }
            }
            2 -> (target as Declaration).handle(payload as EntrySource, extra as Map.Entry<*, *>)
            /**
             * Same flow as kind 1, but it pushes the session into the fetch target's delegate.
             */
            3 -> {
                val session = this.payload as Session
                val handler = this.extra as CompletionHandler
                val fetchTarget = target as FetchTarget
                try {
                    fetchTarget.delegate.update(session)
                    handler.complete(null)
                } catch (e1: RuntimeException) {
                    handler.fail(e1)
                }
            }
            /**
             * Same choice as kind 0, driven by the fetch target's enabled flag.
             */
            4 -> if ((target as FetchTarget).enabled) {
                (payload as Runnable).run()
            } else {
                (extra as Runnable).run()
            }
            5 -> {
                val eventContext = payload as EventContext
                val backendName = eventContext.backendName
                val event = extra as EventPayload
                val scheduler = target as TransportScheduler
                val logger = TransportScheduler.LOGGER
                try {
                    // An unregistered backend name only logs a warning, so the event is dropped
                    // and nothing is scheduled.
                    val backend = scheduler.backendRegistry.lookup(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        // Created but not thrown; the failure is only logged.
                        IllegalArgumentException(message)
                    } else {
                        // The event is decorated by its backend, then wrapped in a DeferredTask of
                        // kind 0 and run under the scheduler's guard store. Any exception from the
                        // lookup, decoration or guard is logged as a scheduling error and goes no
                        // further.
                        val decorated = (backend as DecoratingBackend).decorate(event)
                        val guard = scheduler.guard
                        val task = DeferredTask(scheduler, eventContext, decorated, 0)
                        (guard as GuardedStore).runGuarded(task)
                    }
                } catch (e1: Exception) {
                    logger.warning("Error scheduling event " + e1.message)
                }
            }
            6 -> {
                val callback = (target as SurfaceViewPreview).surfaceCallback
                // The callback is reset before each new request, so state from the previous
                // request never carries over.
                callback.reset()
                val request = payload as PreviewSurfaceRequest
                // SkipNext is cleared on use, so only one request is declined, and its completer
                // is still completed with null so the waiter is not left hanging.
                if (callback.skipNext) {
                    callback.skipNext = false
                    request.decline()
                    request.completer.complete(null)
                } else {
                    callback.request = request
                    callback.listener = extra as DeferredTask
                    val size = request.resolution
                    callback.targetSize = size
                    callback.provided = false
                    // When no surface of the target size is ready yet, fixing the holder's size
                    // asks for one, and provision waits for that new surface.
                    if (!callback.tryProvide()) {
                        Logs.debug("SurfaceViewImpl", "Wait for new Surface creation.")
                        callback.owner.surfaceView.holder.setFixedSize(size.width, size.height)
                    }
                }
            }
            7 -> {
                val intent = payload as Intent
                val completer = extra as TaskCompleter
                val processor = target as IntentProcessor
                try {
                    processor.process(intent)
                } finally {
                    completer.complete(null)
                }
            }
            12 -> {
                // Response code 0 delivers the purchase list; any other code, for example 7,
                // delivers null.
                val value: Any? = if ((payload as BillingOutcome).responseCode == 0) {
                    (extra as PurchasesResult).purchases
                } else {
                    null
                }
                (target as ResultCallback).deliver(value)
            }
            16 -> {
                val host = target as EmojiFontLoader
                val callback = payload as Encryptor
                val executor = extra as ThreadPoolExecutor
                try {
                    // A missing font config throws here and lands in the catch below along with
                    // any other failure.
                    val config = DeviceInfo.createFontConfig(host.context as Context) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = config.a as o_2
                    // The loader's executor is set while holding its lock J, and only afterwards
                    // does loading begin with a j_2 callback bound to the same callback and
                    // executor.
                    synchronized(loader.J) {
                        loader.L = executor
                    }
                    config.a.b(j_2(callback, executor))
                } catch (th: Throwable) {
                    callback.onFailed(th)
                    // On failure, the callback hears about it and the pool is shut down, so it
                    // accepts no further tasks.
                    executor.shutdown()
                }
            }
            17 -> {
                val registry = (target as CameraSessionHost).listeners
                val callbacks = registry.callbacks as HashSet<Any?>
                val callback = extra as CaptureCallback
                // Adding the same callback twice keeps one set entry, and the map then holds the
                // newer executor for it.
                callbacks.add(callback)
                (registry.executors as ArrayMap<Any?, Executor>).put(callback, payload as Executor)
            }
            18 -> {
                (target as SessionStateForwarder).callback.onSurfacePrepared(payload as CameraCaptureSession, extra as Surface)
            }
            19 -> {
                val monitor = target as RequestMonitor
                Log.d("RequestMonitor", ("RequestListener " + (payload as RequestListener)) + " done " + monitor)
                (monitor.listeners as MutableList<Any?>).remove(extra as TrackedRequest)
            }
            20 -> {
                val liveData: x_2 = (target as StateHolder).liveState as z_2
                val previous = payload as CameraStateValue?
                if (previous != null) liveData.i(previous)
                liveData.f(extra as CameraStateValue?)
            }
