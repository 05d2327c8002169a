package com.jalnobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.KeyStoreStandIn;

/**
 * Plays two phones in one process, in turn: each keeps its own keystore contents and its own
 * "genesis-family" preferences, swapped in when it takes its turn.
 */
final class TwoPhones {
    static final class Phone {
        Map<String, Object> keys;
        Map<String, ?> prefs = new HashMap<>();
    }

    final Phone a = new Phone();
    final Phone b = new Phone();
    private Phone current = a;

    void use(Phone next) {
        if (next == current) return;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("genesis-family", Context.MODE_PRIVATE);
        current.keys = KeyStoreStandIn.swap(next.keys);
        current.prefs = new HashMap<>(prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> e : next.prefs.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else editor.putString(e.getKey(), (String) v);
        }
        editor.commit();
        current = next;
    }

    FamilyActivity familyA;
    FamilyActivity familyB;

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Pastes a code into the screen's code field and checks it. */
    static void pasteCode(Activity activity, String code) {
        type(activity, code);
        GenesisViews.press(root(activity), "Comprobar código recibido");
    }

    private static String linkCode(FamilyActivity activity) {
        GenesisViews.press(root(activity), "Vincular o quitar contacto");
        GenesisViews.press(root(activity), "Compartir mi código de vinculación");
        return sharedText(activity);
    }

    private static void link(FamilyActivity activity, String peerCode, String name) {
        pasteCode(activity, peerCode);
        type(activity, name);
        GenesisViews.all(root(activity), CheckBox.class).get(0).setChecked(true);
        GenesisViews.press(root(activity), "Verificar y vincular");
        passCredential(activity);
    }

    /** Each phone's setup: an empty keystore, a secure lock screen, the install-time permission. */
    static void prepare() {
        KeyStoreStandIn.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS");
    }

    /** Each phone shares its link code; each pastes the other's, compares and links. Ends as A. */
    void linkBoth() {
        use(a);
        familyA = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        String codeA = linkCode(familyA);
        use(b);
        familyB = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        String codeB = linkCode(familyB);
        link(familyB, codeA, "Ana");
        use(a);
        link(familyA, codeB, "Beto");
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Answers the device-credential screen the activity opened. */
    static void passCredential(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the share notice and returns the text handed to the share sheet. */
    static String sharedText(Activity activity) {
        confirmDialog();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Types into the editable fields of the screen, in order. */
    static void type(Activity activity, String... values) {
        List<EditText> fields = GenesisViews.all(activity.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }
}
