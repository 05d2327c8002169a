/*
 * Builds the incoming call screen in code as a centred vertical column. The column holds a label
 * for voice or video, an optional picture frame, the caller's name in large black text and a row
 * of two equal-width buttons. The picture frame is added empty and filled by a TaskRunner on its
 * own thread, so the view is returned before any image loads. The buttons only forward "reject" or
 * "accept" to onAction; the caller decides what each does.
 */
package ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.task.TaskRunner;

import kotlin.jvm.functions.Function1;

/**
 * Views of the native call screens.
 */
public final class UpdateResolver {
    private UpdateResolver() {
    }

    /**
     * The incoming call screen: kind of call, caller, the caller's picture when one is given
     * (loaded in the background by TaskRunner kind 9) and the two answers, which go to onAction as
     * "reject" or "accept".
     */
    public static View buildCallView(Activity activity, String caller, boolean video, String avatar, Function1<String, ?> onAction) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(-1181709);
        TextView kind = new TextView(activity);
        kind.setText(video ? "Videollamada entrante" : "Llamada entrante");
        kind.setTextSize(18);
        kind.setGravity(Gravity.CENTER);
        layout.addView(kind);
        // A null, empty or blank avatar adds no frame and starts no thread, so the name follows
        // the label directly.
        if (avatar != null && !avatar.trim().isEmpty()) {
            FrameLayout picture = new FrameLayout(activity);
            layout.addView(picture, new LinearLayout.LayoutParams(320, 320));
            new Thread(new TaskRunner(activity, avatar, picture, 9), "vobix-call-avatar").start();
        }
        TextView name = new TextView(activity);
        name.setText(caller);
        name.setTextSize(28);
        name.setTextColor(Color.BLACK);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, 24, 0, 48);
        layout.addView(name);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        Button reject = new Button(activity);
        reject.setText("Rechazar");
        reject.setBackgroundColor(-1096636);
        reject.setTextColor(Color.WHITE);
        reject.setOnClickListener(v -> onAction.invoke("reject"));
        Button accept = new Button(activity);
        accept.setText("Contestar");
        accept.setBackgroundColor(-14498466);
        accept.setTextColor(Color.WHITE);
        accept.setOnClickListener(v -> onAction.invoke("accept"));
        // Width 0 with weight 1 splits the row evenly between the two buttons. The accept button
        // gets its own copy of these params, so both keep margins of 16 on the left and right
        // without sharing one instance.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(16, 0, 16, 0);
        buttons.addView(reject, params);
        buttons.addView(accept, new LinearLayout.LayoutParams(params));
        layout.addView(buttons);
        return layout;
    }
}
