/*
 * A single Function1 whose behaviour is fixed by kind. 0 tests whether an id is ringing and not
 * silenced in the calls preferences, 1 closes a call through the shared CallNotifier, and 2 wraps
 * a Uri in a new ScreenAction. Any other kind stores a non-blank token and announces it with a
 * broadcast. Each caller builds one instance per purpose and relies on the matching cast of its
 * argument.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.Objects;

public final class ContextFunction implements Function1<Object, Object> {
   public final Context context;
   public final int kind;

   public ContextFunction(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
         case 0:
            String id = (String)value;
            SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
            // Both reads default to "", and Objects.equals tolerates nulls. For example, ringing
            // "a" and silenced "" gives true, while silenced "a" gives false.
            return Objects.equals(prefs.getString("ringing", ""), id) && !Objects.equals(prefs.getString("silenced", ""), id);
         case 1:
            String callId = (String)value;
            CallNotifier notifier = CallNotifier.instance;
            Context appContext = this.context.getApplicationContext();
            notifier.closeCall(appContext, callId);
            return Unit.INSTANCE;
         case 2:
            Uri uri = (Uri)value;
            return new ScreenAction(this.context, uri);
         default:
            String token = (String)value;
            // A blank token such as "  " is dropped, so the stored token is never overwritten with
            // nothing and no broadcast is sent.
            if (!StringsKt.isBlank(token)) {
               context.getSharedPreferences("vobix", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
               // setPackage confines the broadcast to receivers in this app's own package.
               context.sendBroadcast((new Intent("com.ixteren.mobile.FCM_TOKEN_UPDATED")).setPackage(context.getPackageName()));
            }

            return Unit.INSTANCE;
      }
   }
}
