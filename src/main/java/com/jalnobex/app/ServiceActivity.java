package com.jalnobex.app;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONObject;

import app.guard.BaseGuardActivity;
import app.guard.ServiceAccessStore;
import app.guard.ServiceActionRunnable;
import app.task.TaskRunner;

/**
 * "Mi acceso a Escudo": links this phone to the access an administrator grants (a one-time code)
 * and shows its state as the service reports it (ServiceAccessStore). Network work runs on its
 * own thread; answers come back on the main thread.
 */
public final class ServiceActivity extends BaseGuardActivity {
    /** Read by ServiceActionRunnable and UnlinkClickListener as a plain marker value. */
    public static final int NONE = 0;

    public ServiceAccessStore accountStore;
    /** The last status the service confirmed, or null. */
    public JSONObject accessStatus;
    /** One-line message over the page (result of the last action), or null. */
    public String notice;
    public boolean busy;
    /** Non-null while the link form is shown; its prefilled values. */
    public String[] linkForm;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = new ServiceAccessStore(this);
        if (accountStore.prefs.contains("token")) {
            refreshStatus();
        } else {
            linkForm = new String[]{null, null};
        }
        render();
    }

    public final void render() {
        buildLayout("Mi acceso a Escudo", "El acceso lo concede el administrador del servicio con un código de un solo uso.");
        if (notice != null) addTextView(notice, 16);
        if (busy) {
            addTextView("Comprobando con el servicio…", 16);
        } else if (linkForm != null) {
            EditText phone = addField("Tu número con prefijo, p. ej. +34 600 123 456", InputType.TYPE_CLASS_PHONE, 20, linkForm[0]);
            EditText code = addField("Código del administrador", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 64, linkForm[1]);
            addOptionButton("Vincular este teléfono", true, new TaskRunner(this, phone, code, 24));
        } else {
            addTextView(describe(accessStatus), 17);
            addOptionButton("Vincular con otro código", false, new ServiceActionRunnable(this, 1));
            addOptionButton("Quitar vínculo", false, new ServiceActionRunnable(this, 2));
        }
        addOptionButton("Volver", false, new ServiceActionRunnable(this, 0));
    }

    private EditText addField(String hint, int type, int max, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setSaveEnabled(false);
        if (value != null) field.setText(value);
        content.addView(field);
        return field;
    }

    private static String describe(JSONObject status) {
        if (status == null) return "Acceso guardado sin comprobar.";
        String state = status.optString("status");
        String text = "active".equals(state) ? "Acceso activo" : "expired".equals(state) ? "Acceso caducado" : "Acceso cancelado";
        text += " · plan " + ("premium".equals(status.optString("plan")) ? "premium" : "básico") + ".";
        if (!status.isNull("expiresAt") && status.has("expiresAt")) {
            text += "\nHasta: " + java.text.DateFormat.getDateInstance().format(new java.util.Date(status.optLong("expiresAt")));
        }
        return text;
    }

    /** Shows the link form, prefilled with the given values (null for empty). */
    public final void startLink(String phone, String code) {
        linkForm = new String[]{phone, code};
        notice = null;
        render();
    }

    /** Redeems a code for this phone; the answer (or the refusal) is shown as the notice. */
    public final void submit(String phone, String code) {
        if (busy) return;
        busy = true;
        notice = null;
        render();
        new Thread(() -> {
            JSONObject status = null;
            String message;
            try {
                status = accountStore.redeemCode(phone, code);
                message = "Teléfono vinculado.";
            } catch (Exception error) {
                // ServiceAccessStore's own messages are plain Exceptions; a network failure (or any
                // other) gets this screen's line instead of the system's text.
                message = error.getClass() == Exception.class ? error.getMessage() : "No se pudo comprobar el acceso. Inténtalo más tarde.";
            }
            JSONObject result = status;
            String text = message;
            runOnUiThread(() -> {
                busy = false;
                notice = text;
                if (result != null) {
                    accessStatus = result;
                    linkForm = null;
                } else {
                    // The phone stays in the form; the code field was already cleared.
                    linkForm = new String[]{phone, null};
                }
                if (!isFinishing() && !isDestroyed()) render();
            });
        }, "genesis-service-link").start();
    }

    /** Asks the service for the state of the stored access. */
    public final void refreshStatus() {
        busy = true;
        new Thread(() -> {
            JSONObject status = null;
            String message = null;
            try {
                status = accountStore.checkStoredAccess();
            } catch (Exception error) {
                message = error.getClass() == Exception.class ? error.getMessage() : "No se pudo comprobar el acceso. Inténtalo más tarde.";
            }
            JSONObject result = status;
            String text = message;
            runOnUiThread(() -> {
                busy = false;
                accessStatus = result;
                notice = text;
                if (!isFinishing() && !isDestroyed()) render();
            });
        }, "genesis-service-status").start();
    }
}
