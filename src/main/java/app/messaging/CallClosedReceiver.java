package app.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears com.ixteren.mobile.CALL_CLOSED (sent by CallNotifier.closeCall). Kind 1: the incoming
 * call screen of that call (or of any call, when the broadcast names none) closes.
 */
public final class CallClosedReceiver extends BroadcastReceiver {
    public final Activity activity;
    public final int kind;

    public CallClosedReceiver(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String closed = intent.getStringExtra("call_id");
        String shown = this.activity.getIntent().getStringExtra("call_id");
        if (closed == null || closed.isEmpty() || closed.equals(shown)) {
            this.activity.finish();
        }
    }
}
