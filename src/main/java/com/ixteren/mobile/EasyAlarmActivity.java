/*
 * Shows a full-screen check-in for an easy alarm that appears over the lock screen, turns the
 * display on and keeps it on. The alarm is found by the "alarmId" extra, and if none matches the
 * activity closes before building any UI. Two buttons get listeners carrying the alarm id: confirm
 * and a 30-minute snooze, the snooze enabled only while fewer than two attempts have been made.
 */
package com.ixteren.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.ConfirmClickListener;
import core.EasyAlarms;
import core.SnoozeClickListener;

import org.json.JSONObject;

public final class EasyAlarmActivity extends Activity {
    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // API 27 and later use the activity methods; older versions set the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String incomingId = getIntent().getStringExtra("alarmId");
        String id = incomingId != null ? incomingId : "";
        JSONObject alarm = EasyAlarms.find(this, id);
        if (alarm == null) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(24, 40, 24, 40);
        root.setBackgroundColor(Color.rgb(239, 248, 255));
        TextView prompt = new TextView(this);
        prompt.setText("¿Estás bien hoy?\nPulsa ESTOY BIEN HOY");
        prompt.setTextSize(28); prompt.setGravity(Gravity.CENTER);
        prompt.setTextColor(Color.rgb(16, 44, 68));

        Button ok = new Button(this);
        ok.setText("ESTOY BIEN HOY"); ok.setTextSize(24); ok.setMinHeight(120);
        Button later = new Button(this);
        later.setText("Recuérdamelo en 30 minutos"); later.setTextSize(20); later.setMinHeight(80);
        // A missing "attempt" reads as 0, so snooze is enabled. Attempt 1 still allows snooze;
        // attempt 2 or more disables it.
        later.setEnabled(alarm.optInt("attempt") < 2);
        root.addView(prompt); root.addView(ok); root.addView(later);
        setContentView(root);

        // The confirm listener gets both buttons and the prompt, so it can change them after the
        // tap.
        ok.setOnClickListener(new ConfirmClickListener(ok, later, this, id, prompt));
        later.setOnClickListener(new SnoozeClickListener(this, 0, id));
    }
}
