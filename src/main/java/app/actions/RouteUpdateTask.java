/*
 * A self-rescheduling Runnable whose kind picks both the target's type and the work. 0 keeps an
 * AudioRouteManager's speaker or earpiece route in line every second, and 1 stops
 * FamilyLocationService once it passes expiresAt, checking every 30 s. 2 drives a
 * CallChimeController until its deadline or until the ringing check fails. 23 and 24 refresh
 * verification countdown text on two activities each second. Each branch reposts this same
 * instance, so the loop for 0, 1 and 2 ends only at their early returns or when the service stops,
 * while 23 and 24 repost unconditionally.
 */
package app.actions;

import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;

import app.guard.ChallengeVerifier;
import app.guard.VerificationSession;

import com.jalnobex.app.FamilyActivity;
import com.jalnobex.app.IndependentActivity;
import com.ixteren.mobile.FamilyLocationService;

import java.util.Arrays;

public final class RouteUpdateTask implements Runnable {
   public final int kind;
   public final Object target;

   public RouteUpdateTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   // Refreshes the countdown of an open verification (five minutes) once per second.
   private final void updateCountdown() {
      IndependentActivity activity = (IndependentActivity)this.target;
      if (activity.waitingView != null) {
         VerificationSession session = activity.pendingSession;
         if (session != null) {
            long now = SystemClock.elapsedRealtime();
            // This value is passed to isFresh as the session's second argument.
            long timeout = activity.contact.getBindingVersion();

            long remaining;
            synchronized(session) {
               // The session lock is held so that the freshness check and startTime are read
               // together.
               if (session.isFresh(now, timeout)) {
                  // For example, 12,345 ms elapsed leaves 287,655 ms.
                  remaining = 300000L - (now - session.startTime);
               } else {
                  remaining = 0L;
               }
            }

            String text;
            if (remaining > 0L) {
               // Adding 999 before dividing rounds up, so 287,655 ms shows 288 and 1 ms shows 1;
               // an open session never displays 0.
               text = "Esperando respuesta \u00b7 " + (remaining + 999L) / 1000L + " segundos";
            } else {
               text = "Comprobaci\u00f3n cerrada o caducada. Inicia otra.";
            }

            activity.waitingView.setText(text);
         }
      }

      // The repost happens even when the view or session is null, so the countdown resumes once
      // they exist.
      activity.mainHandler.postDelayed(this, 1000L);
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0: {
            // An inactive manager ends the loop, because nothing is reposted.
            if (!((AudioRouteManager)this.target).active) {
               return;
            }

            if (!((AudioRouteManager)this.target).routeLocked) {
               AudioRouteManager manager = (AudioRouteManager)this.target;
               // Speaker is chosen only when the speaker is preferred and no headset is available. A
               // locked route keeps its current choice.
               boolean speaker = true;
               if (!((AudioRouteManager)this.target).speakerPreferred || ((AudioRouteManager)this.target).isHeadsetAvailable()) {
                  speaker = false;
               }

               manager.speakerphoneOn = speaker;
            }

            boolean reroute;
            if (((AudioRouteManager)this.target).speakerphoneOn) {
               // When the speaker is wanted, any computed route other than "speaker" counts as
               // wrong.
               reroute = !((AudioRouteManager)this.target).computeRoute().equals("speaker");
            } else {
               // Otherwise both earpiece and headset are acceptable, and anything else, including
               // "speaker", forces a reroute.
               reroute = !Arrays.asList("earpiece", "headset").contains(((AudioRouteManager)this.target).computeRoute());
            }

            // The route is reapplied when the mode has drifted or the actual route differs from the
            // wanted one.
            if (reroute || ((AudioRouteManager)this.target).audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
               ((AudioRouteManager)this.target).applyRoute();
            }

            ((AudioRouteManager)this.target).onRouteChanged();
            ((AudioRouteManager)this.target).handler.postDelayed(this, 1000L);
            break;
         }
         case 1: {
            long now = System.currentTimeMillis();
            // Wall-clock time is compared here, and checks run every 30 s, so the service can
            // outlive expiresAt by up to that interval.
            if (now >= ((FamilyLocationService)this.target).expiresAt) {
               ((FamilyLocationService)this.target).stopSelf();
            } else {
               ((Handler)((FamilyLocationService)this.target).handlerProvider.getValue()).postDelayed(this, 30000L);
            }
            break;
         }
         case 2: {
            // An empty tag means no chime is active, so the loop ends.
            if (((CallChimeController)this.target).tag.length() == 0) {
               return;
            }

            if (SystemClock.elapsedRealtime() >= ((CallChimeController)this.target).deadline) {
               // The tag is captured before stop() so the expiry listener receives it whatever
               // stop() does to the field.
               String expiredTag = ((CallChimeController)this.target).tag;
               ((CallChimeController)this.target).stop();
               ((CallChimeController)this.target).expiryListener.invoke(expiredTag);
               break;
            }

            String currentTag = ((CallChimeController)this.target).tag;
            // A false answer from ringingCheck stops the chime without rescheduling.
            if (!(Boolean)((CallChimeController)this.target).ringingCheck.invoke(currentTag)) {
               ((CallChimeController)this.target).stop();
               return;
            }

            ((CallChimeController)this.target).updateChime();
            Handler handler = ((CallChimeController)this.target).mainHandler;
            long delay;
            // The delay is the time left to the deadline, at least 1 ms and at most 1000 ms. For
            // example, 350 ms left gives 350, so the next run lands on the deadline and takes the
            // expiry path.
            if ((delay = ((CallChimeController)this.target).deadline - SystemClock.elapsedRealtime()) < 1L) {
               delay = 1L;
            }

            delay = Math.min(1000L, delay);
            handler.postDelayed(this, delay);
            break;
         }
         case 23: {
            // This mirrors updateCountdown, but uses the FamilyActivity fields, checkWindow with
            // createdAt, and different texts.
            FamilyActivity activity = (FamilyActivity)this.target;
            if (activity.statusView != null) {
               ChallengeVerifier session = activity.pendingRequest;
               if (session != null) {
                  long now = SystemClock.elapsedRealtime();
                  long timeout = activity.pairing.getBindingVersion();

                  long remaining;
                  synchronized(session) {
                     if (session.checkWindow(now, timeout)) {
                        remaining = 300000L - (now - session.createdAt);
                     } else {
                        remaining = 0L;
                     }
                  }

                  String text;
                  if (remaining > 0L) {
                     text = "Esperando respuesta \u00b7 quedan " + (remaining + 999L) / 1000L + " segundos";
                  } else {
                     text = "La comprobaci\u00f3n ha caducado. Crea una nueva.";
                  }

                  activity.statusView.setText(text);
               }
            }

            // The repost is unconditional, so this countdown keeps running while the activity's
            // handler accepts posts.
            activity.handler.postDelayed(this, 1000L);
            break;
         }
         case 24:
            this.updateCountdown();
            break;
         // Unknown kinds do nothing and are not reposted.
         default:
            return;
      }

   }
}
