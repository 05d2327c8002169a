package app.actions;

import app.functions.Function2;
import app.runtime.Result;

/**
 * Passes the call id to finishAttempt with the captured owner and timeout.
 */
public final class CallIdCallback implements Function2 {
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
      return Result.INSTANCE;
   }
}
