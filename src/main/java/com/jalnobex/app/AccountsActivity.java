/*
 * Shows a Spanish-language account-hardening checklist as one screen that switches between a menu
 * and a per-account page. refreshPage draws the page chosen by selectedAccount through the base
 * activity's layout helpers. Menu and page buttons carry task objects built with this activity and
 * an integer code. Each checklist checkbox stores a timestamp in a private preferences file, under
 * a key made from the account index and step index, so marks survive restarts. The open page
 * survives activity recreation through the saved instance state.
 */
package com.jalnobex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.util.Date;

import tasks.ErrorDisplayTask;

import app.guard.AccountsActionTask;
import app.guard.CheckChangeListener;
import app.guard.BaseGuardActivity;

public final class AccountsActivity extends BaseGuardActivity {

    /**
     * Six entries, matched by position with ACCOUNT_URLS; an entry's index is also the
     * selectedAccount value for its page.
     */
    public static final String[] ACCOUNT_LABELS = {
            "Mi número de teléfono", "Google · Gmail y YouTube", "Microsoft · Outlook y Hotmail",
            "Facebook e Instagram", "WhatsApp", "Otras cuentas"
    };
    public static final String[] ACCOUNT_URLS = {
            "https://www.incibe.es/ciudadania/blog/sim-swapping-como-evitar-esta-estafa",
            "https://myaccount.google.com/security",
            "https://account.microsoft.com/security",
            "https://www.facebook.com/help/instagram/566810106808145/",
            "https://faq.whatsapp.com/1920866721452534",
            "https://www.incibe.es/ciudadania"
    };

    /**
     * Assigned in onCreate and read by addAccountCheckbox, so no account page may be drawn before
     * onCreate sets it.
     */
    public SharedPreferences preferences;
    /**
     * -1 selects the menu, and 0 to ACCOUNT_LABELS.length - 1 select an account page. It is
     * restored from saved state in onCreate.
     */
    public int selectedAccount = -1;

    /**
     * preferences must be assigned before refreshPage, because account pages read stored marks
     * while building their checkboxes. On a fresh start savedInstanceState is null and the menu is
     * shown.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("genesis-account-checks", MODE_PRIVATE);
        if (savedInstanceState != null) {
            selectedAccount = savedInstanceState.getInt("account", -1);
        }
        refreshPage();
    }

    /**
     * Stores the open page so that a recreated activity reopens it instead of falling back to the
     * menu.
     */
    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account", selectedAccount);
    }

    /**
     * Draws the page for selectedAccount, starting with buildLayout. Any out-of-range value, for
     * example 6 or -5, is reset to -1 and the menu is drawn.
     */
    public final void refreshPage() {
        if (selectedAccount < 0 || selectedAccount >= ACCOUNT_LABELS.length) {
            selectedAccount = -1;
            buildLayout("Mis cuentas", "Refuerza tu número, tu correo y tus redes, paso a paso.");
            addTextView("Escudo no necesita las contraseñas ni los códigos de tus cuentas externas. Los cambios se hacen en la app o web oficial de cada servicio.", 16);
            // Action codes 0 and 1 appear only on the menu; account pages use codes 2 to 4.
            addOptionButton("Mi acceso a Escudo", true, new AccountsActionTask(this, 0));
            for (int i = 0; i < ACCOUNT_LABELS.length; i++) {
                // Each account entry passes its own index i and the constant 2; only the first
                // entry gets true as the second argument.
                addOptionButton(ACCOUNT_LABELS[i], i == 0, new ErrorDisplayTask(this, i, 2));
            }
            addOptionButton("Volver a Escudo", false, new AccountsActionTask(this, 1));
            return;
        }

        // Cases 1, 2 and default render identical text, and cases 3 and 4 differ from them only in
        // the first paragraph. Index 5 reaches default. Every case adds checkboxes for steps 0 to
        // 2, so each account stores at most three marks.
        buildLayout(ACCOUNT_LABELS[selectedAccount], "Tu lista personal de revisión. Las marcas las pones tú.");
        switch (selectedAccount) {
            case 0:
                addTextView("Pide a tu operadora protección frente a duplicados de SIM y portabilidades no autorizadas, si la ofrece. Usa una clave de cliente distinta a la de tus otras cuentas.", 17);
                addTextView("El PIN de la SIM protege su uso físico: no impide que alguien solicite un duplicado a la operadora. Escudo no puede bloquear esa solicitud.", 16);
                addAccountCheckbox("He revisado con mi operadora los cambios de SIM y portabilidades", 0);
                addAccountCheckbox("He reforzado el acceso a mi cuenta de la operadora", 1);
                addAccountCheckbox("Tengo una vía de recuperación que no depende solo de SMS", 2);
                addTextView("¿Pierdes cobertura sin explicación? Puede ser una avería. Comprueba desde otro teléfono con la operadora. Si confirma un duplicado que no pediste, avisa también a tu banco y revisa tus cuentas.", 16);
                break;
            case 1:
                addTextView("Activa una llave de acceso (passkey) si el servicio la ofrece. Si usas contraseña, que sea única y larga; guárdala en un gestor de confianza. Refuerza el acceso con una llave de seguridad o un autenticador cuando estén disponibles.", 17);
                addAccountCheckbox("He reforzado el inicio de sesión en el servicio oficial", 0);
                addTextView("Revisa sesiones, dispositivos y aplicaciones con acceso. Cierra o retira los que no reconozcas desde el servicio oficial.", 16);
                addAccountCheckbox("He revisado sesiones y aplicaciones conectadas", 1);
                addTextView("Comprueba el correo y teléfono de recuperación. Si el servicio ofrece códigos de respaldo, guárdalos en un lugar seguro fuera de Escudo. No respondas a quien te los pida.", 16);
                addAccountCheckbox("He revisado cómo recuperar mi cuenta", 2);
                break;
            case 2:
                addTextView("Activa una llave de acceso (passkey) si el servicio la ofrece. Si usas contraseña, que sea única y larga; guárdala en un gestor de confianza. Refuerza el acceso con una llave de seguridad o un autenticador cuando estén disponibles.", 17);
                addAccountCheckbox("He reforzado el inicio de sesión en el servicio oficial", 0);
                addTextView("Revisa sesiones, dispositivos y aplicaciones con acceso. Cierra o retira los que no reconozcas desde el servicio oficial.", 16);
                addAccountCheckbox("He revisado sesiones y aplicaciones conectadas", 1);
                addTextView("Comprueba el correo y teléfono de recuperación. Si el servicio ofrece códigos de respaldo, guárdalos en un lugar seguro fuera de Escudo. No respondas a quien te los pida.", 16);
                addAccountCheckbox("He revisado cómo recuperar mi cuenta", 2);
                break;
            case 3:
                addTextView("En Facebook o Instagram, abre Centro de cuentas → Contraseña y seguridad. Configura la autenticación en dos pasos y revisa dónde has iniciado sesión. Comprueba cada cuenta por separado.", 17);
                addAccountCheckbox("He reforzado el inicio de sesión en el servicio oficial", 0);
                addTextView("Revisa sesiones, dispositivos y aplicaciones con acceso. Cierra o retira los que no reconozcas desde el servicio oficial.", 16);
                addAccountCheckbox("He revisado sesiones y aplicaciones conectadas", 1);
                addTextView("Comprueba el correo y teléfono de recuperación. Si el servicio ofrece códigos de respaldo, guárdalos en un lugar seguro fuera de Escudo. No respondas a quien te los pida.", 16);
                addAccountCheckbox("He revisado cómo recuperar mi cuenta", 2);
                break;
            case 4:
                addTextView("En WhatsApp abre Ajustes → Cuenta → Verificación en dos pasos. Configura tu PIN y un correo de recuperación seguro. Revisa también Dispositivos vinculados. Nunca compartas el código de registro ni tu PIN.", 17);
                addAccountCheckbox("He reforzado el inicio de sesión en el servicio oficial", 0);
                addTextView("Revisa sesiones, dispositivos y aplicaciones con acceso. Cierra o retira los que no reconozcas desde el servicio oficial.", 16);
                addAccountCheckbox("He revisado sesiones y aplicaciones conectadas", 1);
                addTextView("Comprueba el correo y teléfono de recuperación. Si el servicio ofrece códigos de respaldo, guárdalos en un lugar seguro fuera de Escudo. No respondas a quien te los pida.", 16);
                addAccountCheckbox("He revisado cómo recuperar mi cuenta", 2);
                break;
            default:
                addTextView("Activa una llave de acceso (passkey) si el servicio la ofrece. Si usas contraseña, que sea única y larga; guárdala en un gestor de confianza. Refuerza el acceso con una llave de seguridad o un autenticador cuando estén disponibles.", 17);
                addAccountCheckbox("He reforzado el inicio de sesión en el servicio oficial", 0);
                addTextView("Revisa sesiones, dispositivos y aplicaciones con acceso. Cierra o retira los que no reconozcas desde el servicio oficial.", 16);
                addAccountCheckbox("He revisado sesiones y aplicaciones conectadas", 1);
                addTextView("Comprueba el correo y teléfono de recuperación. Si el servicio ofrece códigos de respaldo, guárdalos en un lugar seguro fuera de Escudo. No respondas a quien te los pida.", 16);
                addAccountCheckbox("He revisado cómo recuperar mi cuenta", 2);
                break;
        }
        // These trailing controls are added after whichever case ran, so every account page ends
        // the same way.
        addOptionButton("Abrir página oficial", true, new AccountsActionTask(this, 2));
        addTextView("Marcar un paso no activa una protección ni certifica que la cuenta sea segura. Una foto, una voz o un vídeo tampoco acredita la identidad de otra persona.", 14);
        addOptionButton("Borrar estas marcas", false, new AccountsActionTask(this, 3));
        addOptionButton("Volver a mis cuentas", false, new AccountsActionTask(this, 4));
    }

    /**
     * Adds one persisted checkbox for a step of the current account. The stored value is the time
     * the step was marked: any positive value shows as checked, and 0 or an absent key shows as
     * unchecked. Example: account 3, step 1 uses key "3-1".
     */
    public final void addAccountCheckbox(String label, int index) {
        String key = selectedAccount + "-" + index;
        // 0 is the default for a missing key; a stored value is read as epoch milliseconds by new
        // Date below.
        long date = preferences.getLong(key, 0);
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(label);
        checkBox.setTextSize(16);
        checkBox.setTextColor(0xFF102347);
        checkBox.setMinHeight(dp(52));
        // Makes the view ignore touches while another window covers it.
        checkBox.setFilterTouchesWhenObscured(true);
        // The state is set before the listener is attached, so restoring it does not trigger
        // CheckChangeListener or rewrite the stored key.
        checkBox.setChecked(date > 0);
        content.addView(checkBox);
        // The date uses the default locale's date format and appears only for marked steps.
        if (date > 0) addTextView("Marcado por ti: " + DateFormat.getDateInstance().format(new Date(date)) + ". Sin verificación automática.", 13);
        // The listener gets the same key that was just read, together with the constant 0.
        checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, key, 0));
    }
}
