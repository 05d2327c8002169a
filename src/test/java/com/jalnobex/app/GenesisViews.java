package com.jalnobex.app;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Finds and presses the views of Génesis screens, as a user would. */
final class GenesisViews {
    private GenesisViews() {
    }

    /**
     * What installing the app gives it here: the keystore and the install-time permission that
     * Génesis screens use to hide overlay windows.
     */
    static void prepare() {
        testsupport.KeyStoreStandIn.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }

    static Button button(View root, String label) {
        for (Button b : all(root, Button.class)) {
            if (b.getText().toString().equals(label) && !(b instanceof CheckBox)) return b;
        }
        throw new AssertionError("Sin botón «" + label + "»");
    }

    static void press(View root, String label) {
        button(root, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** All the text shown in the views below root, one view per line. */
    static String text(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView t : all(root, TextView.class)) out.append(t.getText()).append('\n');
        return out.toString();
    }
}
