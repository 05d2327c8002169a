package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Passes the token to finishAttempt with the captured owner and attempt id.
 */
public final class CallIdCallback implements Function1<Object, Object> {
   public final RefreshScheduler owner;
   public final long attempt;

   public CallIdCallback(RefreshScheduler owner, long attempt) {
      this.owner = owner;
      this.attempt = attempt;
   }

   @Override
   public final Object invoke(Object value) {
      String token = (String)value;
      RefreshScheduler.finishAttempt(owner, attempt, token);
      return Unit.INSTANCE;
   }
}
