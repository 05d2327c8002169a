package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Passes the token to finishAttempt with the captured owner and attempt id.
 */
public final class CallIdCallback implements Function1<Object, Object> {
   public final RefreshScheduler owner;
   public final long timeoutMs;

   public CallIdCallback(RefreshScheduler owner, long timeoutMs) {
      this.owner = owner;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final Object invoke(Object value) {
      String callId = (String)value;
      RefreshScheduler.finishAttempt(owner, timeoutMs, callId);
      return Unit.INSTANCE;
   }
}
