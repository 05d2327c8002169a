package app.actions;

import android.os.Handler;
import android.os.Looper;

import app.task.DispatchRunnable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * One tone at a time, keyed by activeId; an empty id means nothing is playing.
 */
public final class ToneController {
   public static final Lazy<Object> pcmSilence = LazyKt.lazy(new ChimeSupplier(3));
   public final Function0<Object> bufferSupplier;
   public LoopingAudioTrack track;
   public final Handler handler;
   public DispatchRunnable stopTask;
   public String activeId;

   public ToneController() {
      this.bufferSupplier = new ChimeSupplier(4);
      Handler mainHandler = new Handler(Looper.getMainLooper());
      this.handler = mainHandler;
      this.activeId = "";
   }

   /**
    * Ends any tone and frees its track; the controller stays usable for a later tone.
    */
   public final void release() {
      stopForId("");
   }

   public static void stopAll(ToneController controller) {
      controller.stopForId("");
   }

   // An empty id stops whatever is playing; otherwise only the matching tone is stopped.
   public final void stopForId(String id) {
      if (id.length() <= 0 || id.equals(this.activeId)) {
         // The pending stop is removed first so it cannot fire after release; release errors are
         // ignored so the state is always reset.
         if (this.stopTask != null) {
            this.handler.removeCallbacks(this.stopTask);
         }

         this.stopTask = null;

         try {
            if (this.track != null) {
               this.track.track.release();
            }
         } catch (RuntimeException ignored) {
         }

         this.track = null;
         this.activeId = "";
      }
   }
}
