/*
 * Runs a single activity that pairs this phone with one trusted contact and exchanges signed
 * request and answer codes with it, rebuilding its screen in code for every step. showIntro
 * replaces the whole content view with a fresh scrolling column, and addLabel, addInputField and
 * addButton then append to that column, so every screen method starts with showIntro. Codes come
 * from a "family_code" intent extra or from the paste field and reach handleCode, which branches
 * on the code prefix: pairing key, signed request, or answer. The session state (pendingRequest,
 * currentRequest and the timing fields) lives only in memory and is dropped by clearSession when
 * the activity is destroyed. Actions that need the phone's lock go through
 * requireDeviceCredential, which parks them in pendingAction until onActivityResult runs them
 * once.
 */
package com.jalnobex.app;

import app.challenge.ChallengeInfo;

import verification.VerifyPairingListener;

import versioninfo.ObjectHolder;

import app.actions.ActionClickListener;
import app.actions.RouteUpdateTask;
import app.actions.PictureInPictureCompat;
import actions.SubmitRequestListener;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;

import app.guard.ChallengeData;
import app.guard.ChallengeVerifier;
import app.guard.DialogActionListener;
import app.guard.FamilyActionRunnable;
import app.guard.FamilyTaskRunnable;
import app.guard.GuardUtils;
import app.guard.InsetsConsumer;
import app.guard.ReviewActionRunnable;
import app.guard.SecureAlertBuilder;

import tasks.TaskRunnable;

public final class FamilyActivity extends Activity {
    /**
     * Created in onCreate before any screen is built; it supplies this phone's key pair, the
     * linked contact's public key, its label and the binding version used below.
     */
    public ObjectHolder pairing;
    /**
     * Bound to the main looper; refreshTask is posted on resume, removed on pause, and every
     * queued callback is removed on destroy.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The request this phone prepared and is waiting on; an answer code is only ever checked
     * against this object, and it is set to null once an answer has been checked or the session is
     * cleared.
     */
    public ChallengeVerifier pendingRequest;
    /**
     * The received signed request being reviewed; it is set together with requestTime,
     * remainingMillis and bindingVersion once parsing and the expiry check have passed.
     */
    public ChallengeData currentRequest;
    public EditText codeInput;
    public TextView statusView;
    public LinearLayout contentLayout;
    /**
     * Taken from elapsedRealtime, which keeps counting steadily even if the wall clock is changed.
     */
    public long requestTime;
    /**
     * Lifetime left when the request was opened: a request created 60000 ms before it was read
     * leaves 300000 - 60000 = 240000 ms.
     */
    public long remainingMillis;
    /**
     * Snapshot of the pairing's binding version taken when the received request was shown.
     */
    public long bindingVersion;
    /**
     * At most one action waits for the lock confirmation; onNewIntent, handleCode,
     * requireDeviceCredential and clearSession all drop it.
     */
    public Runnable pendingAction;
    public final RouteUpdateTask refreshTask = new RouteUpdateTask(23, this);

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content is shown, so every screen of the flow is marked secure and kept
        // out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The overlay-hiding helper is only called on Android 12 (API 31) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PictureInPictureCompat.hideOverlayWindows(getWindow());
        pairing = new ObjectHolder(this);
        // The home screen is built first; a code in the extra then replaces it, and if handling
        // fails the home screen stays up under the error dialog.
        showHome();
        final Intent intent = getIntent();
        if (intent != null) {
            final String code = intent.getStringExtra("family_code");
            // The extra is removed before the code is handled, so the intent this activity keeps
            // no longer carries it and it is not processed twice.
            intent.removeExtra("family_code");
            if (code != null) runGuarded(new FamilyTaskRunnable(this, code, 0));
        }
    }

    @Override public final void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, and any action still waiting for the lock is
        // dropped so it cannot run after a different code arrives.
        super.onNewIntent(intent); setIntent(intent); pendingAction = null;
        if (intent != null) {
            final String code = intent.getStringExtra("family_code");
            intent.removeExtra("family_code");
            if (code != null) runGuarded(new FamilyTaskRunnable(this, code, 0));
        }
    }

    @Override public final void onPause() {
        super.onPause(); handler.removeCallbacks(refreshTask);
    }

    @Override public final void onResume() {
        super.onResume();
        // Removing before posting leaves exactly one copy of refreshTask queued even if resume
        // runs twice without a pause.
        handler.removeCallbacks(refreshTask); handler.post(refreshTask);
    }

    @Override public final void onDestroy() {
        // Queued callbacks are removed before the session is cleared, so nothing posted earlier
        // runs against a finished request.
        handler.removeCallbacksAndMessages(null); clearSession(); super.onDestroy();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 81 is the request code used by requireDeviceCredential. The action is taken and cleared
        // before it runs, so it runs at most once, and only on RESULT_OK.
        if (requestCode == 81) {
            final Runnable action = pendingAction; pendingAction = null;
            if (resultCode == RESULT_OK && action != null) runGuarded(action);
        }
    }

    /**
     * IllegalArgumentException and IllegalStateException carry the user-facing messages thrown in
     * this class and are shown as they are; any other exception gets a generic message saying
     * nothing was confirmed.
     */
    public final void runGuarded(Runnable action) {
        try { action.run(); } catch (Exception e) {
            showDialog(e instanceof IllegalArgumentException || e instanceof IllegalStateException
                    ? e.getMessage() : "No se pudo completar. No se ha confirmado nada.");
        }
    }

    // Pide el bloqueo del sistema; la acción se ejecuta en onActivityResult si se confirma.
    public final void requireDeviceCredential(Runnable action) {
        // Any earlier parked action is cleared first, so a refused or failed attempt never leaves
        // an old action behind to run later.
        pendingAction = null;
        final KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Without a PIN, pattern or password the action is not parked at all; only the dialog is
        // shown.
        if (!keyguard.isDeviceSecure()) {
            showDialog("Configura un PIN, patrón o contraseña de bloqueo en Android para vincular contactos o responder.");
            return;
        }
        final Intent intent = keyguard.createConfirmDeviceCredentialIntent("Escudo Génesis",
                "Confirma el bloqueo de este teléfono para esta acción.");
        if (intent == null) {
            showDialog("No está disponible la confirmación del sistema.");
            return;
        }
        // Parked just before the confirmation starts; if starting it throws, the action is cleared
        // and the exception rethrown so runGuarded reports it.
        pendingAction = action;
        try { startActivityForResult(intent, 81); }
        catch (RuntimeException e) { pendingAction = null; throw e; }
    }

    public final void addButton(String label, boolean primary, Runnable action) {
        final Button button = new Button(this);
        // Touches are discarded while another window covers the button.
        button.setFilterTouchesWhenObscured(true);
        button.setText(label); button.setAllCaps(false); button.setTextSize(16);
        button.setTextColor(primary ? 0xFFFFFFFF : 0xFF102347);
        button.setMinHeight(dp(48)); button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? 0xFF1762D4 : 0xFFE7F0FF);
        shape.setCornerRadius(dp(16)); button.setBackground(shape);
        // The tint is removed so the theme does not recolor the rounded shape set above.
        button.setBackgroundTintList(null);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, dp(3)); contentLayout.addView(button, params);
        button.setOnClickListener(new ActionClickListener(this, 2, action));
    }

    /**
     * Requires a current content layout from showIntro, because each branch builds a new screen;
     * the 6000 limit matches the length filter of the paste field.
     */
    public final void handleCode(String text) {
        pendingAction = null;
        if (text.length() > 6000) throw new IllegalArgumentException("El código supera el límite.");
        // Código de vinculación con la clave pública del otro teléfono.
        if (text.startsWith("EG1.K.")) {
            // The key is parsed before the existing-contact check, so a malformed pairing code
            // fails with the parse error first.
            final PublicKey peerKey = GuardUtils.parseKey(text);
            if (pairing.getPeerPublicKey() != null) throw new IllegalArgumentException("Ya tienes un contacto. Quítalo desde Vincular o quitar contacto antes de cambiarlo.");
            final String fingerprint = GuardUtils.fingerprint(peerKey);
            // Equal fingerprints mean the pasted key is this phone's own public key.
            if (fingerprint.equals(GuardUtils.fingerprint(getOwnKeyPair().getPublic())))
                throw new IllegalArgumentException("Es tu propio código. Necesitas el del otro teléfono.");
            showIntro("¿Es el teléfono\nde tu contacto?",
                    "Compara toda esta huella con la que aparece en su pantalla. Compruébalo en persona o por un canal que ya conocías.");
            showFingerprint(peerKey); final EditText name = addInputField(40, "Nombre que tú le das", "Por ejemplo: persona de confianza");
            final CheckBox checked = new CheckBox(this);
            checked.setText("He comparado la huella completa y coincide");
            checked.setTextColor(0xFF102347); checked.setMinHeight(dp(64)); contentLayout.addView(checked);
            // The checkbox, the name field and the parsed key go to the listener; nothing is
            // stored at this point.
            addButton("Verificar y vincular", true, new VerifyPairingListener(this, checked, name, peerKey, 5));
            addButton("Cancelar", false, new FamilyActionRunnable(this, 15));
            return;
        }
        // Petición firmada por el contacto vinculado.
        if (text.startsWith("EG1.Q.")) {
            // One wall-clock reading serves both the expiry check and the remaining-time
            // calculation, so the two cannot disagree.
            final long now = System.currentTimeMillis();
            final PublicKey author = requireContactKey(), self = getOwnKeyPair().getPublic();
            // Returns the signed payload bytes only if the signature matches the linked contact's
            // key.
            final byte[] signed = GuardUtils.verifySignature(text, "EG1.Q.", author);
            final ChallengeData request;
            try {
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(signed));
                // The payload is read in a fixed order: a tag of up to 20 characters, three hex
                // fields, a long creation time, then four bounded strings.
                if (!GuardUtils.readBoundedString(input, 20).equals("EG1:REQUEST")) throw GuardUtils.invalidCodeError();
                final String phone = GuardUtils.readHex(input), sender = GuardUtils.readHex(input),
                        recipient = GuardUtils.readHex(input);
                final long created = input.readLong();
                // The sender must be the linked contact, the recipient must be this phone, and the
                // two must differ, so a request signed by the contact but meant for another phone
                // is rejected.
                if (!sender.equals(GuardUtils.fingerprint(author)) || !recipient.equals(GuardUtils.fingerprint(self)) || sender.equals(recipient))
                    throw GuardUtils.invalidCodeError();
                // These bounds of 80, 120, 40 and 240 characters are the same as the limits of the
                // four fields in showRequestForm.
                final ChallengeInfo fields = new ChallengeInfo(GuardUtils.readBoundedString(input,80),
                        GuardUtils.readBoundedString(input,120), GuardUtils.readBoundedString(input,40),
                        GuardUtils.readBoundedString(input,240));
                // For a ByteArrayInputStream, available() is the exact number of unread bytes, so
                // any trailing data rejects the code.
                if (input.available() != 0) throw GuardUtils.invalidCodeError();
                final ChallengeData candidate = new ChallengeData(phone, sender, recipient, created, fields, text, signed);
                // request is assigned only after the expiry check passes, so an expired request
                // never becomes currentRequest.
                candidate.checkNotExpired(now); request = candidate;
            } catch (IOException e) { throw GuardUtils.invalidCodeError(); }
            currentRequest = request; requestTime = SystemClock.elapsedRealtime();
            remainingMillis = 300000L - (now - request.issuedAt);
            bindingVersion = pairing.getBindingVersion();
            showIntro("¿Reconoces esta\npetición exacta?", "Proviene del teléfono vinculado como " + pairing.getLabel() + ". Lee cada dato antes de responder.");
            addLabel(18, 0xFF102347, ((ChallengeInfo) request.details).summary());
            addLabel(15, 0xFF915F00, "Responde solo si puedes comprobar estos datos. La firma acredita el teléfono vinculado, no la honradez de la petición ni quién lo está usando.");
            // Denying is the primary button; confirming is styled as secondary.
            addButton("No reconozco esta petición", true, new ReviewActionRunnable(this, request, 1));
            addButton("Sí, reconozco estos datos", false, new ReviewActionRunnable(this, request, 2));
            addButton("No puedo comprobarlo · salir sin responder", false, new FamilyActionRunnable(this, 0));
            return;
        }
        // Respuesta del contacto a la petición pendiente de esta sesión.
        if (text.startsWith("EG1.A.")) {
            final ChallengeVerifier request = pendingRequest;
            // Only a request prepared in this session can be answered; after a restart
            // pendingRequest is null and every answer fails here.
            if (request == null) throw new IllegalArgumentException("No hay una petición pendiente en esta sesión. Las respuestas de sesiones anteriores no se aceptan.");
            final ChallengeInfo details = (ChallengeInfo) request.request.details;
            final boolean valid = request.verifyAnswer(text, details, requireContactKey(), getOwnKeyPair().getPublic(), SystemClock.elapsedRealtime(), pairing.getBindingVersion());
            // Both references are cleared whether the answer was valid or not, so the same pending
            // request cannot be answered a second time.
            pendingRequest = null; currentRequest = null;
            showIntro(valid ? "Tu contacto reconoce\nesta petición" : "Tu contacto NO reconoce\nesta petición", "Respuesta comprobada del teléfono vinculado: " + pairing.getLabel());
            addLabel(18, 0xFF102347, details.summary());
            addLabel(17, 0xFF915F00, valid ? "Solo reconoce los datos mostrados. Esto no acredita al destinatario, no prueba que sea seguro pagar y no autoriza ninguna operación. Si alguien cambia algo, inicia otra comprobación."
                    : "Detente. Comprueba lo ocurrido por un canal que ya conocías. No compartas códigos ni envíes dinero por la presión de la llamada.");
            addLabel(14, 0xFF556780, "Esta respuesta ya se ha utilizado en Génesis. No es un justificante bancario.");
            addButton("Terminar", true, new FamilyActionRunnable(this, 15));
            return;
        }
        throw new IllegalArgumentException("Pega un código completo de vinculación, petición o respuesta de Génesis.");
    }

    public final KeyPair getOwnKeyPair() {
        // Any failure is turned into IllegalStateException so that runGuarded shows its message.
        try { return pairing.getOrCreateKeyPair(); }
        catch (Exception e) { throw new IllegalStateException(e.getMessage()); }
    }

    public final PublicKey requireContactKey() {
        final PublicKey key = pairing.getPeerPublicKey();
        if (key == null) throw new IllegalArgumentException("Vincula primero un contacto de confianza en ambos teléfonos.");
        return key;
    }

    /**
     * Returns the view so callers can restyle it, as showFingerprint does, or keep it, as
     * statusView does.
     */
    public final TextView addLabel(int sp, int color, String text) {
        final TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color);
        view.setPadding(0, dp(9), 0, dp(9));
        view.setLineSpacing(dp(4), 1f); contentLayout.addView(view); return view;
    }

    public final EditText addInputField(int max, String title, String placeholder) {
        addLabel(15, 0xFF102347, title);
        final EditText input = new EditText(this);
        input.setHint(placeholder); input.setHintTextColor(0xFF556780);
        input.setTextColor(0xFF102347);
        input.setTextSize(16);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFE7F0FF);
        shape.setCornerRadius(dp(16)); input.setBackground(shape);
        // No-suggestion input keeps the keyboard from offering the typed text back as suggestions.
        input.setPadding(dp(14), dp(12), dp(14), dp(12)); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // Saving is disabled, so the text is not kept in saved instance state, and autofill is
        // excluded for the field.
        input.setSaveEnabled(false); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); input.setPrivateImeOptions("nm");
        contentLayout.addView(input); return input;
    }

    public final void showFingerprint(PublicKey key) {
        final String raw = GuardUtils.fingerprint(key);
        final StringBuilder grouped = new StringBuilder();
        // Bloques de cuatro caracteres, cuatro bloques por línea.
        for (int index=0; index<raw.length(); index+=4) {
            if (index>0) grouped.append(index % 16 == 0 ? '\n' : ' ');
            grouped.append(raw, index, index + 4);
        }
        final TextView fingerprint = addLabel(16, 0xFF1762D4, grouped.toString());
        // A monospace font keeps the columns aligned, and left-to-right direction keeps the order
        // of the groups in right-to-left locales.
        fingerprint.setTypeface(Typeface.MONOSPACE); fingerprint.setTextDirection(View.TEXT_DIRECTION_LTR);
    }

    public final void showShareDialog(String code, boolean sensitive) {
        // A sensitive code triggers the warning that request data are signed but not encrypted;
        // the positive button hands the code to the dialog listener.
        new SecureAlertBuilder(this).setTitle("Compartir este código")
            .setMessage(sensitive ? "Incluye persona, destino, importe y motivo. Génesis lo firma, pero no lo cifra. La app que elijas y quien reciba el código podrán leer esos datos. Elige tú el contacto correcto."
                    : "Compartirás un código de vinculación o respuesta de Génesis. La app que elijas conservará su propia copia. Elige tú el contacto correcto.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Elegir aplicación", new DialogActionListener(this, code, 1)).show();
    }

    public final void showRequestForm() {
        // The contact check runs before showIntro, so without a linked contact an exception is
        // thrown and the current screen is left as it is.
        requireContactKey(); showIntro("¿Qué petición\nquieres comprobar?",
            "Escribe lo que te están pidiendo. Tu contacto verá exactamente estos cuatro campos.");
        addLabel(14, 0xFF915F00, "Nunca incluyas PIN, contraseñas ni códigos de verificación. Puedes usar «No aplica» en destino o importe. Los códigos compartidos contienen estos datos sin cifrado propio de Génesis.");
        final EditText from = addInputField(80, "¿Quién dice hacer la petición?", "Nombre indicado por quien te contactó");
        final EditText to = addInputField(120, "¿A dónde te piden enviarlo?", "Destino exacto que necesitas comprobar");
        final EditText amount = addInputField(40, "Importe y moneda", "Por ejemplo: 25 EUR, o No aplica");
        final EditText reason = addInputField(240, "¿Para qué lo piden?", "Motivo de la petición");
        addButton("Revisar antes de compartir", true, new SubmitRequestListener(this, from, to, amount, reason, 1));
        addButton("Cancelar", false, new FamilyActionRunnable(this, 15));
    }

    public final void showPendingRequest() {
        // With no pending request left, this falls back to the home screen instead of showing an
        // empty screen.
        if (pendingRequest == null) { showHome(); return; }
        showIntro("Petición preparada", "La respuesta solo servirá para estos datos, este contacto y esta comprobación.");
        addLabel(18, 0xFF102347, ((ChallengeInfo) pendingRequest.request.details).summary());
        // Kept so the waiting text can be updated later; the next showIntro resets it to null.
        statusView = addLabel(16, 0xFF915F00, "Esperando respuesta…");
        addButton("Compartir con mi contacto", true, new FamilyActionRunnable(this, 1));
        showPasteCodeForm();
        addButton("Cambiar datos · cancelar la anterior", false, new FamilyActionRunnable(this, 2));
        addButton("Cancelar esta comprobación", false, new FamilyActionRunnable(this, 3));
    }

    public final void showIntro(String title, String message) {
        // Both references point into the old layout, which is thrown away here, so they are
        // cleared instead of being left on detached views.
        codeInput = null; statusView = null;
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(0xFFF4F8FE);
        contentLayout = new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(22), dp(18), dp(22), dp(30)); scroll.addView(contentLayout);
        scroll.setOnApplyWindowInsetsListener(new InsetsConsumer(1));
        setContentView(scroll);
        addLabel(12, 0xFF1762D4, "ESCUDO GÉNESIS · CONTACTO DE CONFIANZA");
        // Line breaks in titles become spaces, so each title shows on one wrapped line.
        addLabel(23, 0xFF102347, title.replace('\n',' ')); addLabel(15, 0xFF556780, message);
    }

    public final void clearSession() {
        // The flag is set while holding the request's own lock, so code that synchronizes on the
        // same object sees it as finished before the references are dropped.
        if (pendingRequest != null) synchronized (pendingRequest) { pendingRequest.answered = true; }
        pendingRequest = null; currentRequest = null; pendingAction = null;
    }

    public final void showHome() {
        showIntro("Comprueba antes\nde confiar", "Pide a tu contacto que revise una petición exacta. Tú eliges qué compartes.");
        addLabel(15, 0xFF915F00, "Laboratorio: ambos teléfonos necesitan esta APK de Android. Una confirmación reconoce la petición; no demuestra que sea segura ni autoriza pagos.");
        // The resume button appears only while the pending request still passes checkWindow for
        // the current elapsed time and binding version.
        if (pendingRequest != null && pendingRequest.checkWindow(SystemClock.elapsedRealtime(), pairing.getBindingVersion()))
            addButton("Volver a mi petición pendiente", true, new FamilyActionRunnable(this, 8));
        addButton("Preparar una petición", true, new FamilyActionRunnable(this, 11));
        addButton("He recibido una petición o código", true, new FamilyActionRunnable(this, 12));
        addButton("Vincular o quitar contacto", false, new FamilyActionRunnable(this, 13));
        addLabel(14, 0xFF556780, "Las peticiones permanecen en memoria durante esta sesión. Al cerrar esta pantalla con Atrás, reiniciar la app o girar el teléfono se cancelan. Puedes cambiar a la app de mensajes para compartir; si Android cierra Génesis, tendrás que empezar otra vez.");
        addButton("‹ Volver", false, new FamilyActionRunnable(this, 14));
    }

    public final void showLinkScreen() {
        showIntro("Tu contacto\nde confianza", "Preparad la vinculación antes de necesitarla, estando juntos o por un canal que ya conocéis.");
        // If the key pair cannot be loaded, its message is shown as a label, and the reset and
        // back buttons are still added below it.
        try {
            final KeyPair keys = getOwnKeyPair();
            addLabel(17, 0xFF102347, "Mi huella de seguridad");
            showFingerprint(keys.getPublic());
            addButton("Compartir mi código de vinculación", true, new TaskRunnable(this, 8, keys));
            final PublicKey existing = pairing.getPeerPublicKey();
            // The paste form appears only while no contact is linked; with a contact, its
            // fingerprint and a remove button are shown instead.
            if (existing == null) {
                addLabel(15, 0xFF556780, "En cada teléfono: importa el código del otro y compara toda su huella con la pantalla del propietario. El código recibido por sí solo no prueba quién lo envía.");
                showPasteCodeForm();
            } else {
                addLabel(18, 0xFF102347, "Contacto vinculado: " + pairing.getLabel());
                showFingerprint(existing);
                addButton("Quitar contacto", false, new FamilyActionRunnable(this, 4));
            }
        } catch (Exception e) { addLabel(16, 0xFF915F00, e.getMessage()); }
        addButton("Restablecer mi vinculación", false, new FamilyActionRunnable(this, 5));
        addButton("Volver", false, new FamilyActionRunnable(this, 15));
    }

    public final void showPasteCodeForm() {
        // Stored in codeInput so the paste and check actions can reach the field; the 6000 limit
        // matches handleCode.
        codeInput = addInputField(6000, "Código que recibiste", "Pega aquí el código completo EG1…");
        addButton("Pegar código", false, new FamilyActionRunnable(this, 6));
        addButton("Comprobar código recibido", true, new FamilyActionRunnable(this, 7));
    }

    public final void showDialog(String message) {
        new SecureAlertBuilder(this).setTitle("Comprobación personal").setMessage(message).setPositiveButton("Entendido", null).show();
    }

    /**
     * Rounds to the nearest pixel; at a density of 2.75, dp(16) gives 44 and dp(9) gives
     * round(24.75) = 25.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
