/*
 * Shows an incoming-call screen, over the lock screen when needed, until the call's expires time
 * passes, a CALL_CLOSED broadcast arrives or an action is chosen. handleIncomingIntent runs on
 * create and on each new intent: it schedules timeoutRunnable for the remaining time, then either
 * builds the call view or forwards an accept or reject action. forwardCallAction passes the call
 * to MainActivity when the device is unlocked and the app is in front, otherwise to
 * LockedCallActivity, and finishes this screen.
 */
package com.ixteren.mobile;

import app.task.DeferredTask;

import app.messaging.CallClosedReceiver;

import app.actions.LockScreenHelper;
import app.actions.PendingCommit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import ui.UpdateResolver;

public final class IncomingCallActivity extends Activity {
    public static final int CALL_REQUEST_ID;
    /**
     * Registered in onCreate for the CALL_CLOSED broadcast and unregistered in onDestroy.
     */
    public final CallClosedReceiver callClosedReceiver;
    public final Handler handler;
    /**
     * Guards unregisterReceiver, which throws for a receiver that was never registered.
     */
    public boolean registered;
    /**
     * Posted on the main-thread handler for the call's remaining lifetime; removed before every
     * reschedule and in onDestroy.
     */
    public final DeferredTask timeoutRunnable;

    public IncomingCallActivity() {
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable = new DeferredTask(14, this);
        this.callClosedReceiver = new CallClosedReceiver(this, 1);
    }

    public final void forwardCallAction(String callAction) {
        Class target;
        String callId = getIntent().getStringExtra("call_id");
        if (callId == null) {
            callId = "";
        }
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // Hand over to the running app only when the device is unlocked and it is in the foreground.
        boolean openMain = false;
        // A null KeyguardManager is treated like a locked device.
        if (keyguardManager != null && !keyguardManager.isKeyguardLocked() && MainActivity.inForeground) {
            openMain = true;
        }
        if (openMain) {
            target = MainActivity.class;
        } else {
            // LockedCallActivity is a MainActivity whose isLocked returns true.
            target = LockedCallActivity.class;
        }
        Intent intent = new Intent(this, target);
        if (openMain) {
            // The running MainActivity receives the call.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("call_id", callId);
        intent.putExtra("call_action", callAction);
        // expires and vobix_url are copied unchanged; a missing expires becomes 0.
        intent.putExtra("expires", getIntent().getLongExtra("expires", 0L));
        intent.putExtra("vobix_url", getIntent().getStringExtra("vobix_url"));
        startActivity(intent);
        // Finishing removes the incoming screen, leaving the target activity to handle the call.
        finish();
    }

    public final void handleIncomingIntent() {
        // Clears any timeout left from an earlier intent before computing the new one.
        this.handler.removeCallbacks(this.timeoutRunnable);
        // Example: expires 30000 ms ahead gives remaining 30000 and the timeout fires then; a
        // missing expires of 0 gives a negative value and the screen finishes at once.
        long remaining = getIntent().getLongExtra("expires", 0L) - System.currentTimeMillis();
        if (remaining > 0) {
            String callId = getIntent().getStringExtra("call_id");
            if (callId != null && !StringsKt.isBlank(callId)) {
                this.handler.postDelayed(this.timeoutRunnable, remaining);
                // Any action other than accept or reject, including none, shows the ringing view;
                // accept or reject skip the view and are forwarded directly.
                if (!Intrinsics.areEqual(getIntent().getAction(), "accept") && !Intrinsics.areEqual(getIntent().getAction(), "reject")) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    getWindow().setStatusBarColor(-1181709);
                    getWindow().setNavigationBarColor(-1181709);
                    String caller = getIntent().getStringExtra("caller");
                    // A missing caller name falls back to Contacto.
                    setContentView(UpdateResolver.buildCallView(this, caller == null ? "Contacto" : caller, getIntent().getBooleanExtra("video", false), getIntent().getStringExtra("caller_avatar"), new PendingCommit(this)));
                    return;
                }
                String action = getIntent().getAction();
                Intrinsics.checkNotNull(action);
                forwardCallAction(action);
                return;
            }
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 and later set the lock-screen behaviour through the helper; older releases use
        // the FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.turnScreenOn(this);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        IntentFilter intentFilter = new IntentFilter("com.ixteren.mobile.CALL_CLOSED");
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(this, this.callClosedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        this.registered = true;
        handleIncomingIntent();
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks(this.timeoutRunnable);
        if (this.registered) {
            unregisterReceiver(this.callClosedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new call, so a second call replaces the first
        // together with its timeout.
        setIntent(intent);
        handleIncomingIntent();
    }

    static {
        CALL_REQUEST_ID = 0;
    }
}
