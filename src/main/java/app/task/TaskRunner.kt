/*
 * Runs one of several small jobs chosen by the integer kind, casting target, payload and extra to
 * the types that kind expects. Kind 9 downloads and downsamples an image away from the UI thread,
 * then posts a kind 10 runner to the UI thread to attach the bitmap to a frame. Kind 11 writes
 * bytes to a content URI and posts the outcome to the UI thread. Kinds 13, 14 and 15 turn billing
 * results and store requests into JSON replies through BillingManager. The other kinds finish a
 * job, update activity screens, or activate the guard and end a broadcast's pending result.
 */
package app.task

import android.app.Activity
import android.app.job.JobParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.jalnobex.app.FamilyActivity
import com.jalnobex.app.IndependentActivity
import com.jalnobex.app.PrivateSpeechActivity
import com.jalnobex.app.ServiceActivity
import com.ixteren.mobile.AppUpdateJobService
import com.ixteren.mobile.MainActivity
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.PublicKey
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlin.math.max
import app.actions.BillingManager
import app.actions.DispatchFunction
import app.actions.JsonIdInjector
import app.actions.MainStateTask
import app.actions.PurchaseFlowCallback
import com.android.billingclient.api.BillingResult
import app.guard.GuardUtils

/**
 * The meaning of each argument depends on kind, and nothing is checked at construction, so a kind
 * paired with the wrong argument types fails with ClassCastException only when run executes.
 */
class TaskRunner(val target: Any?, val payload: Any?, val extra: Any?, val kind: Int) : Runnable {
    /**
     * Builds a kind 15 runner with the reply as target, the billing result as payload and the
     * purchase list as extra. The manager argument is not stored.
     */
    constructor(reply: JsonIdInjector, outcome: BillingResult, manager: BillingManager, list: List<*>) : this(reply, outcome, list, 15)
    /**
     * Builds a kind 13 runner with the billing result as target, the manager as payload and a
     * purchase list, which may be null, as extra.
     */
    constructor(outcome: BillingResult, manager: BillingManager, list: List<*>?) : this(outcome, manager, list, 13)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            8 -> {
                // The flag is read from the shared BooleanRef when run executes, so it reflects
                // any change made to the ref after this runner was built.
                val reschedule = (extra as Ref.BooleanRef).element
                (target as AppUpdateJobService).jobFinished(payload as JobParameters, reschedule)
            }
            9 -> {
                val url = payload as String
                var bitmap: Bitmap? = null
                try {
                    // Parsing through URI happens inside the try, so a malformed URL string gives
                    // no image instead of an exception.
                    val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
                    try {
                        connection.connectTimeout = 4000
                        connection.readTimeout = 4000
                        // Redirects are not followed, so a 3xx answer is not HTTP_OK and produces
                        // no image.
                        connection.instanceFollowRedirects = false
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            // Bodies larger than 2 MiB give no image.
                            val bytes = connection.inputStream.use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(8192)
                                var read: Int
                                var complete = true
                                while (input.read(buffer).also { read = it } != -1) {
                                    // The cap is checked before each chunk is written, so a body
                                    // of exactly 2,097,152 bytes is kept. One more byte sets
                                    // complete to false and the whole body is dropped.
                                    if (output.size() + read > 1048576 * 2) {
                                        complete = false
                                        break
                                    }
                                    output.write(buffer, 0, read)
                                }
                                if (complete) output.toByteArray() else null
                            }
                            if (bytes != null) {
                                val bounds = BitmapFactory.Options()
                                bounds.inJustDecodeBounds = true
                                // This first pass reads only the dimensions. Bytes that are not a
                                // decodable image leave the width or height at or below zero, and
                                // the full decode is skipped.
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                    val options = BitmapFactory.Options()
                                    options.inSampleSize = 1
                                    run {
                                        // The sample size doubles until the longest side divided
                                        // by it is at most 512. For 3000x2000 it goes 3000, 1500,
                                        // 750, 375, ending at 8.
                                        while (max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) options.inSampleSize = options.inSampleSize * 2
                                    }
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                                }
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (th: Throwable) {
                    // Any failure leaves the background without an image.
                }
                val result = bitmap
                // Only a successfully decoded bitmap is passed on, as a kind 10 runner with the
                // frame as payload and the bitmap as extra.
                if (result != null) run {
                    val activity = target as Activity
                    activity.runOnUiThread(TaskRunner(activity, extra as FrameLayout, result, 10))
                }
            }
            10 -> {
                val activity = target as Activity
                // If the activity is finishing or destroyed, the bitmap is recycled, freeing its
                // memory without displaying it.
                if (activity.isFinishing || activity.isDestroyed) {
                    (extra as Bitmap).recycle()
                    return
                }
                val frame = payload as FrameLayout
                // A frame that is no longer attached to a window also recycles the bitmap.
                // Otherwise a center-cropped ImageView filling the frame is added above the
                // frame's existing children.
                if (frame.isAttachedToWindow) {
                    val view = ImageView(activity)
                    view.scaleType = ImageView.ScaleType.CENTER_CROP
                    view.setImageBitmap(extra as Bitmap)
                    frame.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    return
                } else {
                    (extra as Bitmap).recycle()
                    return
                }
            }
            11 -> {
                val activity = target as MainActivity
                val uri = payload as Uri
                val data = extra as ByteArray
                // Any failure counts as not saved, including a null output stream. MainStateTask
                // then gets the result on the UI thread.
                val saved = runCatching {
                    val stream = activity.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("No output")
                    stream.use { it.write(data) }
                }.isSuccess
                activity.runOnUiThread(MainStateTask(activity, saved, 0))
            }
            13 -> {
                val responseCode = (target as BillingResult).responseCode
                val manager = payload as BillingManager
                var response: JSONObject
                // Code 0 yields the purchase list, 1 is reported as ok with cancelled set, and 7
                // tells the user the subscription is already owned. Any other code gives a generic
                // error.
                if (responseCode != 0) {
                    response = if (responseCode != 1) {
                        if (responseCode != 7) {
                            BillingManager.errorResponse("Google Play no pudo completar la compra. Revisa tu suscripción antes de volver a pagar.")
                        } else {
                            BillingManager.errorResponse("Ya tienes esta suscripción. Pulsa Restaurar compras.")
                        }
                    } else {
                        JSONObject().put("ok", true).put("cancelled", true)
                    }
                } else {
                    val purchases = extra as List<*>?
                    val list = (if (purchases == null) Collections.emptyList<Any>() else purchases) as List<*>
                    response = BillingManager.purchasesResponse(list)
                }
                // The pending reply is cleared before sending, so it receives exactly one
                // response. Without a pending reply, only responses with ok true are forwarded to
                // the page's bridge.
                val pending = manager.pendingReply
                manager.pendingReply = null
                if (pending != null) pending.invoke(response) else if (response.optBoolean("ok")) manager.bridge.invoke(response)
            }
            14 -> {
                val request = target as JSONObject
                val id = request.optInt("id")
                // The reply is tagged with the request's id. A missing id becomes 0 through
                // optInt.
                val reply = JsonIdInjector(extra as DispatchFunction, id)
                val action = request.optString("action")
                val isManage = action == "manage"
                val manager = payload as BillingManager
                var response: JSONObject
                // For manage, the subscriptions page is opened for this app's package. The reply
                // is ok, or an error if startActivity throws, and the code returns before the
                // shared reply at the end.
                if (isManage) {
                    try {
                        manager.activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon().appendQueryParameter("package", manager.activity.packageName).build()))
                        reply.invoke(JSONObject().put("ok", true))
                    } catch (e: Exception) {
                        reply.invoke(BillingManager.errorResponse("No se pudo abrir Google Play."))
                    }
                    return
                }
                // Unknown actions get an error reply. The three known actions go to
                // PurchaseFlowCallback, which replies on its own, so that branch returns before
                // the final reply.invoke.
                response = if (!listOf("products", "purchase", "restore").contains(action)) {
                    BillingManager.errorResponse("Acción de tienda no disponible.")
                } else {
                    val callback = PurchaseFlowCallback(reply, manager, action, request, 0)
                    val client = manager.billingClient
                    if (client.isReady) {
                        callback.invoke(true)
                    } else {
                        // Queue the request until the billing connection is ready.
                        manager.listeners.add(callback)
                        // The inProgress flag makes one startConnection serve every queued
                        // callback. The manager itself is the connection listener.
                        if (!manager.inProgress) {
                            manager.inProgress = true
                            client.startConnection(manager)
                        }
                    }
                    return
                }
                reply.invoke(response)
            }
            15 -> {
                val response: JSONObject
                // Kind 15 replies with the purchase list when the code is 0, and with a restore
                // error for any other code.
                if ((payload as BillingResult).responseCode == 0) {
                    val purchases = extra as List<*>
                    response = BillingManager.purchasesResponse(purchases)
                } else {
                    response = BillingManager.errorResponse("No se pudieron restaurar las compras. Inténtalo de nuevo.")
                }
                (target as JsonIdInjector).invoke(response)
            }
            21 -> {
                val publicKey = payload as PublicKey
                val name = extra as String
                val activity = target as FamilyActivity
                try {
                    // Getting the key pair, storing the peer and showing the link screen run in
                    // that order. If any of them throws, the exception is rethrown as
                    // IllegalStateException carrying only the message.
                    activity.getOwnKeyPair()
                    activity.pairing.setPeer(publicKey, name)
                    activity.showLinkScreen()
                    activity.showDialog("Contacto guardado. Repetid la vinculación en el otro teléfono antes de intercambiar peticiones.")
                } catch (e: Exception) {
                    throw IllegalStateException(e.message)
                }
            }
            22 -> {
                val activity = target as IndependentActivity
                // The second argument only reports whether a declaration object was supplied.
                val hasDeclaration = (extra as model.Declaration?) != null
                activity.shareCode(payload as String, hasDeclaration)
            }
            23 -> {
                val activity = target as PrivateSpeechActivity
                // The status text changes only while the activity is resumed and not finishing,
                // and only if the payload matches the current speech generation as a string.
                // Updates from an older generation are ignored.
                if (activity.resumed && !activity.isFinishing && activity.speechGeneration.toString() == payload as String?) activity.statusView.text = extra as String?
            }
            24 -> {
                val activity = target as ServiceActivity
                val first = (payload as EditText).text.toString().trim()
                val secondField = extra as EditText
                val second = secondField.text.toString().trim()
                // Both values are trimmed. Only the second field is cleared, and that happens
                // before submit is called.
                secondField.setText("")
                activity.submit(first, second)
            }
            else -> {
                // Every kind not listed above ends up here, treated as a broadcast. Boot completed
                // picks one label, and any other action picks the update label.
                val context = target as Context
                val action = payload as String
                val pendingResult = extra as BroadcastReceiver.PendingResult
                try {
                    GuardUtils.activate(context, if (Intent.ACTION_BOOT_COMPLETED == action) "Reinicio" else "Actualización de Centinela", true)
                } catch (e: RuntimeException) {
                } finally {
                    // finish runs in finally, so the pending broadcast always ends. A
                    // RuntimeException from activate is swallowed, while other throwables still
                    // propagate after finish.
                    pendingResult.finish()
                }
            }
        }
    }
}
