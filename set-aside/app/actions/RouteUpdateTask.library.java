// Set aside from src/main/java/app/actions/RouteUpdateTask.java: the constructors, drain() and
// the run() kinds 3-22, 25 and default of that merged Runnable, which are library internals (Rpc,
// GoogleApiClient, fragments, LiveData, appcompat, WakeLock, BillingClient, SequentialExecutor) no app code reaches. Not compiled.
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.async.CancellableFuture;
import app.billing.BillingConnection;
import app.billing.BillingOutcome;
import app.billing.BillingOutcomes;
import app.billing.PendingBillingCall;
import app.binding.ServiceBinder;
import app.client.ApiClient;
import app.collections.ArrayHelper;
import app.common.ApiClientHandle;
import app.common.ConnectionStatus;
import app.connection.AnalysisResult;
import app.connection.ApiConnection;
import app.connection.ConnectionTracker;
import app.connection.Task;
import app.context.ContextStore;
import app.guard.ChallengeVerifier;
import app.guard.VerificationSession;
import app.holder.PairHolder;
import app.power.TimedWakeLock;
import app.rpc.RpcCall;
import app.scheduling.DelayedFuture;
import app.scheduling.SequentialExecutor;
import app.scroll.ListAutoScroller;
import app.scroll.ScrollRamp;
import app.timing.Declaration;
import app.util.StreamCloser;
import app.view.ViewSupport;
import app.widget.OverflowPresenter;
import app.widget.StateRefreshingView;

import com.jalnobex.app.FamilyActivity;
import com.jalnobex.app.IndependentActivity;
import com.ixteren.mobile.FamilyLocationService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;

   /**
    * Kind 7 keeps only the AnalysisResult as its target; the Task argument is not stored.
    */
   public RouteUpdateTask(Task task, AnalysisResult target) {
      this.kind = 7;
      this.target = target;
   }

   /**
    * Kind 8 keeps the handle as its target; the int parameter is never read.
    */
   public RouteUpdateTask(ApiClientHandle handle, int notUsed) {
      this.kind = 8;
      this.target = handle;
   }

   // Runs queued tasks until the queue is empty and restores the interrupt flag afterwards.
   public void drain() {
      // started records whether this call has claimed the executor by setting runState to 4.
      // interrupted collects any interrupt flags that are cleared between tasks.
      boolean started = false;
      boolean interrupted = false;

      try {
         while (true) {
            // The queue is re-read and locked on every pass, so tasks added while earlier ones run
            // are picked up by the same drain.
            ArrayDeque queue = ((SequentialExecutor)this.target).queue;
            Runnable r;
            synchronized(queue) {
               // The claim happens only on the first pass. If runState is already 4, another drain
               // is active, so this call returns without polling anything.
               if (!started) {
                  if (((SequentialExecutor)this.target).runState == 4) {
                     return;
                  }

                  ((SequentialExecutor)this.target).runCount++;
                  ((SequentialExecutor)this.target).runState = 4;
                  started = true;
               }

               // poll returns null when the queue is empty. runState is reset to 1 inside the same
               // lock, so a later check under that lock sees that no drain is running.
               r = (Runnable)((SequentialExecutor)this.target).queue.poll();
               if (r == null) {
                  ((SequentialExecutor)this.target).runState = 1;
                  return;
               }
            }

            // Thread.interrupted clears the flag before each task, so one task's interrupt cannot
            // reach the next. The OR remembers whether any interrupt was seen.
            interrupted |= Thread.interrupted();

            try {
               // The task runs outside the lock, so other threads can enqueue while it executes.
               r.run();
            } catch (RuntimeException error) {
               // A RuntimeException is logged and draining continues. An Error escapes to the
               // caller, and case 22 handles it.
               StreamCloser.logWarning("SequentialExecutor", "Exception while executing runnable " + r, error);
            }
         }
      } finally {
         // The interrupt cleared earlier is restored once, after the loop ends, whether the drain
         // returned or threw.
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * The switch dispatches on kind, and each case casts target to the type stored by the matching
    * constructor.
    */
   public final void run() {
      switch(this.kind) {
         case 3: {
            IOException timeout = new IOException("TIMEOUT");
            // trySetError reports whether the timeout was the error actually recorded. "No
            // response" is logged only in that case.
            boolean failed = ((RpcCall)this.target).trySetError(timeout);
            if (failed) {
               Log.w("Rpc", "No response");
            }
            break;
         }
         case 4:
            ((ApiConnection)this.target).process();
            break;
         case 5: {
            ApiClient client = ((ApiConnection)((ContextStore)this.target).connection).client;
            client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
            break;
         }
         case 6:
            ((ConnectionTracker)this.target).callbacks.onFailure(new ConnectionStatus(4, null, null));
            break;
         case 7:
            throw null;
         case 8: {
            Object holder = ((ApiClientHandle)this.target).holder;
            break;
         }
         case 9:
            try {
               // Only an IllegalStateException whose message matches this exact text is swallowed.
               // Any other message is rethrown.
               androidx.activity.i_2.e((androidx.activity.i_2)this.target);
            } catch (IllegalStateException error) {
               if (!TextUtils.equals(error.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                  throw error;
               }
            }
            break;
         case 10:
            ((androidx.fragment.app.k_2)this.target).y0.onDismiss(((androidx.fragment.app.k_2)this.target).G0);
            break;
         case 11:
            // f is called only while m0 is non-null.
            if (((androidx.fragment.app.o_2)this.target).m0 != null) {
               ((androidx.fragment.app.o_2)this.target).f();
            }
            break;
         case 12:
            ((androidx.fragment.app.B_2)this.target).y(true);
            break;
         case 13: {
            Object pending;
            // Under lock a, the pending value is taken and replaced with the sentinel k. It is
            // then delivered through j outside the lock.
            synchronized(((androidx.lifecycle.x_2)this.target).a) {
               pending = ((androidx.lifecycle.x_2)this.target).f;
               ((androidx.lifecycle.x_2)this.target).f = androidx.lifecycle.x_2.k;
            }

            ((androidx.lifecycle.x_2)this.target).j(pending);
            break;
         }
         case 14: {
            ListAutoScroller scroller = (ListAutoScroller)this.target;
            // When not animating, the method returns without reposting, which ends the frame loop.
            if (!scroller.animating) {
               return;
            }

            ScrollRamp ramp = scroller.ramp;
            // A reset restarts the ramp at the current time. A stopTime of -1 means no stop has
            // been requested.
            if (scroller.needsReset) {
               scroller.needsReset = false;
               long start = AnimationUtils.currentAnimationTimeMillis();
               ramp.startTime = start;
               ramp.stopTime = -1L;
               ramp.lastTime = start;
               ramp.stopValue = 0.5F;
            }

            // Animation ends once a requested stop is more than rampDownMs in the past, or when
            // shouldAnimate returns false.
            if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownMs || !scroller.shouldAnimate()) {
               scroller.animating = false;
               return;
            }

            View view = scroller.targetView;
            // A one-time event with action 3 and zero coordinates is sent to the view, then
            // recycled.
            if (scroller.needsCancel) {
               scroller.needsCancel = false;
               long uptime = SystemClock.uptimeMillis();
               MotionEvent event = MotionEvent.obtain(uptime, uptime, 3, 0.0F, 0.0F, 0);
               view.onTouchEvent(event);
               event.recycle();
            }

            // A lastTime of 0 means the ramp was never started, so no elapsed time exists.
            if (ramp.lastTime == 0L) {
               throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }

            long now = AnimationUtils.currentAnimationTimeMillis();
            float value = ramp.valueAt(now);
            long elapsed = now - ramp.lastTime;
            ramp.lastTime = now;
            // The factor 4v − 4v² peaks at v = 0.5. Example: v = 0.5 gives factor 1, so 16 ms at
            // speedY 2 scrolls 32 px. v = 1 gives 0. The int cast truncates toward zero.
            int delta = (int)(elapsed * (value * 4.0F + -4.0F * value * value) * ramp.speedY);
            scroller.listView.scrollListBy(delta);
            Field field = ViewSupport.cachedField;
            // The task reposts itself for the next animation frame; the loop continues until one
            // of the returns above is reached.
            view.postOnAnimation(this);
            break;
         }
         case 15:
            ((StateRefreshingView)this.target).pendingRefresh = null;
            ((StateRefreshingView)this.target).drawableStateChanged();
            break;
         case 16:
            // The keyboard is requested only while L is set, and L is then cleared so the request
            // happens once.
            if (((SearchView.SearchAutoComplete)this.target).L) {
               InputMethodManager imm = (InputMethodManager)((SearchView.SearchAutoComplete)this.target).getContext().getSystemService("input_method");
               imm.showSoftInput((SearchView.SearchAutoComplete)this.target, 0);
               ((SearchView.SearchAutoComplete)this.target).L = false;
            }
            break;
         case 17: {
            // The overflow opens only when both the menu view and its presenter exist.
            ActionMenuView menuView = ((Toolbar)this.target).G;
            if (menuView != null) {
               OverflowPresenter presenter = menuView.b0;
               if (presenter != null) {
                  presenter.openOverflow();
               }
            }
            break;
         }
         case 18: {
            TimedWakeLock wakeLock = (TimedWakeLock)this.target;
            Object lock = wakeLock.lock;
            // A release happens only if the lock is still held. If it remains held after one
            // release, count is forced to 1 and releaseRemaining drops the rest.
            synchronized(lock) {
               if (wakeLock.isHeld()) {
                  Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                  wakeLock.release();
                  if (wakeLock.isHeld()) {
                     wakeLock.count = 1;
                     wakeLock.releaseRemaining();
                  }
               }
            }
            break;
         }
         case 19:
            // Any Throwable from the listener is logged rather than propagated.
            try {
               ((BillingConnection)((ServiceBinder)this.target).owner).listener.onDisconnected();
            } catch (Throwable error) {
               com.google.android.gms.internal.play_billing.t_2.i("BillingClient", "Exception calling onBillingServiceDisconnected.", error);
            }
            break;
         case 20: {
            PendingBillingCall call = (PendingBillingCall)this.target;
            BillingConnection connection = call.connection;
            // The connection is set to state 0 and a failure is logged with code 24. The call then
            // completes with the disconnected outcome.
            connection.setState(0);
            BillingOutcome outcome = BillingOutcomes.disconnected;
            connection.logFailure(24, call.request, outcome);
            call.complete(outcome);
            break;
         }
         case 21:
            // getAndSet(null) lets only the first caller that finds a pending value remove the
            // callback.
            if (((DelayedFuture)((Declaration)this.target).timeoutTask).pending.getAndSet(null) != null) {
               ((Handler)((Declaration)this.target).handler).removeCallbacks((DelayedFuture)((Declaration)this.target).timeoutTask);
            }
            break;
         case 22:
            // If drain throws an Error, runState is reset to 1 under the queue lock so the
            // executor is not left marked as running, and the Error is rethrown.
            try {
               this.drain();
            } catch (Error error) {
               synchronized(((SequentialExecutor)this.target).queue) {
                  ((SequentialExecutor)this.target).runState = 1;
               }

               throw error;
            }

            return;
         case 25:
            ((CancellableFuture)this.target).cancel(true);
            break;
         // The default kind clears both fields of the pair.
         default:
            ((PairHolder)this.target).second = null;
            ((PairHolder)this.target).first = null;
      }
   }
