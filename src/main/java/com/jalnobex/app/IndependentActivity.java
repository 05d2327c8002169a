/*
 * Runs a two-phone check of a money request between the user and a linked contact. The requester
 * fixes their own declaration in pendingSession and shares a signed consultation. The contact's
 * side parses an "EG2.C." code into fixedRequest and answers it with a device-confirmed signature.
 * Back on the requester's side, an "EG2.D." response is checked against pendingSession, the result
 * is shown and the session is consumed. Codes arrive through the "independent_code" extra or by
 * pasting. Actions run through runSafely, which turns thrown exceptions into dialogs.
 * pendingSignAction carries the pending signature across startActivityForResult. refreshRunnable
 * is posted only while the activity is resumed.
 */
package com.jalnobex.app;

import model.Declaration;

import versioninfo.ObjectHolder;

import app.actions.ActionClickListener;
import app.actions.RouteUpdateTask;
import app.actions.FormSubmitAction;
import app.actions.PictureInPictureCompat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.KeyPair;
import java.security.PublicKey;

import app.guard.ChallengeData;
import app.guard.ConfirmTask;
import app.guard.ConsentTask;
import app.guard.DialogActionListener;
import app.guard.GuardUtils;
import app.guard.InsetsConsumer;
import app.guard.MenuTask;
import app.guard.SecureAlertBuilder;
import app.guard.ShareTask;
import app.guard.SpeechSessionState;
import app.guard.VerificationSession;

public final class IndependentActivity extends Activity {
    /**
     * Request code used to match the device credential confirmation result in onActivityResult.
     */
    private static final int REQUEST_DEVICE_CONFIRM = 82;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onResume and removed in onPause, so it runs only while the screen is in the
     * foreground.
     */
    public final RouteUpdateTask refreshRunnable = new RouteUpdateTask(24, this);
    public LinearLayout contentLayout;
    public TextView waitingView;
    public EditText codeInput;
    public ObjectHolder contact;
    public VerificationSession pendingSession;
    public ChallengeData fixedRequest;
    /**
     * Set when an "EG2.C." code is parsed: requestTimeMs is elapsedRealtime at parse time,
     * expiryMs is the remaining validity, and bindingVersion is the contact snapshot.
     */
    public long requestTimeMs, expiryMs, bindingVersion;
    /**
     * Holds the signing task between starting the credential prompt and its result; cleared on
     * most paths that could make it stale.
     */
    public ConfirmTask pendingSignAction;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PictureInPictureCompat.hideOverlayWindows(getWindow());
        // The contact holder is created before showStart, which reads it for the binding version.
        contact = new ObjectHolder(this);
        showStart();
        Intent intent = getIntent();
        if (intent != null) {
            String code = intent.getStringExtra("independent_code");
            // Removing the extra means a later read of this intent does not hand the same code
            // over again.
            intent.removeExtra("independent_code");
            if (code != null) runSafely(new ShareTask(this, code, 0));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A confirmation started for an earlier code is dropped, so its result cannot sign after a
        // new intent arrives.
        setIntent(intent); pendingSignAction = null;
        if (intent != null) {
            String code = intent.getStringExtra("independent_code");
            intent.removeExtra("independent_code");
            if (code != null) runSafely(new ShareTask(this, code, 0));
        }
    }

    @Override
    public final void onResume() { super.onResume(); mainHandler.removeCallbacks(refreshRunnable); mainHandler.post(refreshRunnable); }

    @Override
    public final void onPause() { super.onPause(); mainHandler.removeCallbacks(refreshRunnable); }

    /**
     * Clears every pending post, then closes any session before the activity goes.
     */
    @Override
    public final void onDestroy() { mainHandler.removeCallbacksAndMessages(null); releaseSession(); super.onDestroy(); }

    public final void showStart() {
        showHeader("¿Me has pedido\neste dinero?",
                "Comprueba con tu contacto conocido lo que alguien te ha pedido por llamada o mensaje.");
        addTextView(15, 0xFF915F00, "Prueba de laboratorio entre dos Android. Tu contacto escribirá sus propios datos sin ver los tuyos. Una coincidencia no garantiza que el pago sea seguro.");
        VerificationSession current = pendingSession;
        // The return option appears only when isFresh accepts the session for the current time and
        // the contact's current binding version.
        if (current != null && current.isFresh(SystemClock.elapsedRealtime(), contact.getBindingVersion())) {
            addButton("Volver a mi comprobación pendiente", true, new MenuTask(this, 7));
        }
        addButton("Me están pidiendo dinero · comprobar", true, new MenuTask(this, 8));
        addButton("He recibido una consulta o respuesta", true, new MenuTask(this, 9));
        addButton("Preparar el contacto de confianza", false, new MenuTask(this, 10));
        addTextView(14, 0xFF556780,
                "Para el primer ensayo: 800 EUR y destino CUENTA PRUEBA A. "
                + "Usad solo datos ficticios. La pantalla debe permanecer abierta al cambiar a mensajería; Atrás, rotación o cierre del proceso cancelan la sesión.");
        addButton("‹ Volver", false, new MenuTask(this, 11));
    }

    public final void showPendingResponse() {
        VerificationSession current = pendingSession;
        if (current == null) { showStart(); return; }
        showHeader("Tu versión\nya está fijada",
                "Comparte la consulta con tu contacto conocido. Después pega aquí su respuesta.");
        addTextView(18, 0xFF102347, current.declaration.describe());
        waitingView = addTextView(16, 0xFF915F00, "Esperando respuesta…");
        addTextView(14, 0xFF556780, "La consulta lleva una firma y una referencia aleatoria a estos datos. No revela al contacto el importe ni el destino.");
        addButton("Compartir consulta", true, new MenuTask(this, 1));
        showCodeEntry();
        addButton("Cambiar datos · cancelar la anterior", false, new MenuTask(this, 2));
        addButton("Cancelar comprobación", false, new MenuTask(this, 3));
    }

    public final void showCodeEntry() {
        codeInput = addEditText(6000, "Código recibido",
                "Pega el código completo EG2…");
        addButton("Pegar código", false, new MenuTask(this, 4));
        addButton("Comprobar código recibido", true, new MenuTask(this, 6));
    }

    /**
     * Any pending signature is dropped first. Exceptions propagate to the caller.
     */
    public final void handleCode(String rawCode) {
        pendingSignAction = null;
        // Matches the 6000-character filter on codeInput.
        if (rawCode.length() > 6000) {
            throw new IllegalArgumentException("El código supera el límite.");
        }
        if (rawCode.startsWith("EG2.C.")) {
            long monotonic = SystemClock.elapsedRealtime();
            long currentTime = System.currentTimeMillis();
            // Both public keys and the current wall-clock time go to parseCommit; if it throws,
            // nothing below runs and the previous state is kept.
            fixedRequest = GuardUtils.parseCommit(rawCode, contactPublicKey(),
                localKeyPair().getPublic(), currentTime);
            // elapsedRealtime is taken before parsing, so the stored request time does not move
            // with wall-clock changes.
            requestTimeMs = monotonic;
            // For example, issuedAt 60000 ms before currentTime gives expiryMs of 300000 - 60000 =
            // 240000 ms.
            long ownIssuedAt = fixedRequest.issuedAt;
            // Remaining validity of a five-minute consultation.
            expiryMs = 300000L - (currentTime - ownIssuedAt);
            // The contact's binding version at the moment of parsing.
            bindingVersion = contact.getBindingVersion();
            showRequestStatus();
        } else if (rawCode.startsWith("EG2.D.")) {
            VerificationSession current = pendingSession;
            if (current == null) {
                throw new IllegalArgumentException("No hay una consulta pendiente en esta sesión. Inicia una nueva.");
            }
            Declaration contribution = current.declaration;
            // Verification uses the stored declaration, both keys, monotonic time and the current
            // binding version. If it throws, pendingSession stays in place.
            SpeechSessionState result = current.verifyResponse(rawCode, contribution,
                contactPublicKey(), localKeyPair().getPublic(), SystemClock.elapsedRealtime(),
                contact.getBindingVersion());
            // Cleared only after verifyResponse returns, so a verified response consumes the
            // session and cannot be checked again.
            pendingSession = null;
            fixedRequest = null;
            String state = (String) result.first;
            // Any state other than "DENIED" or "MATCH" is shown as a mismatch.
            boolean denied = state.equals("DENIED");
            boolean match = state.equals("MATCH");
            showHeader(denied ? "Tu contacto dice:\nNO he pedido dinero" : match
                    ? "Los datos\ncoinciden" : "Los datos\nNO coinciden",
                "Respuesta firmada por el teléfono vinculado como " + contact.getLabel());
            addTextView(17, 0xFF102347, "Lo que te pidieron\n\n" + contribution.describe());
            Declaration remote = (Declaration) result.second;
            // When the result carries no remote declaration, only the user's own data is listed.
            if (remote != null) {
                addTextView(17, 0xFF102347, "Lo que declaró tu contacto\n\n" + remote.describe());
            }
            addTextView(17, 0xFF915F00, denied ? "Detente y comprueba lo ocurrido por un canal conocido. No envíes dinero ni códigos por la presión de la llamada." : match
                ? "Coinciden destino, importe y moneda. Esto no acredita al destinatario ni garantiza que sea seguro pagar. Ambos podéis estar engañados; compruébalo antes de actuar."
                : "Hay una diferencia en destino, importe o moneda. Puede ser un error o un engaño. Revisa los datos por un canal conocido antes de hacer nada.");
            addTextView(14, 0xFF556780, "Esta respuesta se ha utilizado una sola vez. Génesis no ha movido ni bloqueado dinero.");
            addButton("Terminar", true, new MenuTask(this, 5));
        } else {
            throw new IllegalArgumentException("Esta pantalla acepta consultas y respuestas EG2. La vinculación se hace en Comprobar con mi contacto.");
        }
    }

    public final void showRequestStatus() {
        ChallengeData current = fixedRequest;
        // With no parsed request, it falls back to the start screen instead of showing an empty
        // prompt.
        if (current == null) { showStart(); return; }
        showHeader("¿Has pedido\ndinero a tu contacto?", "Consulta del teléfono vinculado como "
                + contact.getLabel() + ". Sus datos están fijados y no se te muestran.");
        addTextView(15, 0xFF915F00, "Responde con lo que tú sabes. Nadie debe dictarte esta respuesta. La firma identifica la clave del teléfono, no demuestra quién lo usa.");
        addButton("No he pedido dinero", true, new ConsentTask(this, current, 3));
        addButton("Sí · escribir mis propios datos", false, new ConsentTask(this, current, 0));
        addButton("No puedo comprobarlo · no responder", false, new MenuTask(this, 0));
    }

    /**
     * A null request means the requester is fixing their own data; a non-null one means answering
     * a received consultation. The titles, hints and submit label switch on this.
     */
    public final void showRequestForm(ChallengeData request) {
        // Throws when no contact has been linked yet.
        contactPublicKey();
        showHeader(request == null ? "Fija lo que\nte han pedido" : "Escribe lo que\ntú has pedido",
                request == null ? "Tu contacto no verá estos datos al recibir la consulta."
                : "Tu contacto ya ha fijado su versión. Escribe la tuya sin preguntarle sus datos.");
        addTextView(15, 0xFF915F00,
                request == null
                ? "No incluyas claves ni códigos SMS. El destino es una referencia de texto, no una comprobación del titular de una cuenta."
                : "Si no has pedido dinero, vuelve y elige No he pedido dinero. No copies una respuesta dictada por quien te llamó.");
        EditText destinationInput = addEditText(120, "Destino o referencia exacta", "Para ensayo: CUENTA PRUEBA A");
        EditText amountInput = addEditText(16, "Importe sin separador de miles", "Por ejemplo: 800 o 25,50");
        // Limited to 3 characters and prefilled with EUR.
        TextView currencyInput = addEditText(3, "Moneda: EUR, USD o GBP", "EUR");
        currencyInput.setText("EUR");
        addButton(request == null ? "Revisar y fijar mi petición" : "Revisar mi declaración", true,
                new FormSubmitAction(this, destinationInput, amountInput, currencyInput, request, 2));
        addButton("Volver", false, new ConsentTask(this, request, 1));
    }

    public final void showHeader(String titleText, String subtitleText) {
        // The old screen's views are about to be discarded, so references to them are cleared
        // before a new layout replaces the content.
        codeInput = null;
        waitingView = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFF4F8FE);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(22), dp(18), dp(22), dp(30));
        scroll.addView(contentLayout);
        scroll.setOnApplyWindowInsetsListener(new InsetsConsumer(4));
        setContentView(scroll);
        addTextView(12, 0xFF1762D4, "GÉNESIS VERIFICA · LABORATORIO");
        // Newlines in titles become spaces, so the "\n" in callers' titles does not break lines on
        // screen.
        addTextView(23, 0xFF102347, titleText.replace('\n', ' '));
        addTextView(15, 0xFF556780, subtitleText);
    }

    public final TextView addTextView(int size, int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(9), 0, dp(9));
        view.setLineSpacing(dp(4), 1f);
        contentLayout.addView(view);
        return view;
    }

    public final EditText addEditText(int maxLength, String label, String hint) {
        addTextView(15, 0xFF102347, label);
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(0xFF556780);
        input.setTextColor(0xFF102347);
        input.setTextSize(16);
        android.graphics.drawable.GradientDrawable field = new android.graphics.drawable.GradientDrawable();
        field.setColor(0xFFE7F0FF); field.setCornerRadius(dp(16)); input.setBackground(field);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
        // State saving and autofill are turned off and suggestions disabled, so typed data is not
        // restored or offered elsewhere. The private IME option string is passed as given.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setPrivateImeOptions("nm");
        contentLayout.addView(input);
        return input;
    }

    public final void addButton(String text, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setFilterTouchesWhenObscured(true);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        // Primary buttons get white text on the blue fill; secondary ones get dark text on the
        // pale fill.
        button.setTextColor(primary ? 0xFFFFFFFF : 0xFF102347);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        int fillColor = primary ? 0xFF1762D4 : 0xFFE7F0FF;
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(dp(16));
        button.setBackground(background);
        // Clearing the tint makes the GradientDrawable colour show unmodified.
        button.setBackgroundTintList(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(10), 0, dp(3));
        contentLayout.addView(button, params);
        // Clicks are routed through ActionClickListener with the given action.
        button.setOnClickListener(new ActionClickListener(this, 4, action));
    }

    /**
     * Converts dp to pixels with rounding; for example, 22 dp at density 2.75 gives 60.5, rounded
     * to 61.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void showDialog(String text) {
        new SecureAlertBuilder(this)
            .setTitle("Escudo Génesis").setMessage(text).setPositiveButton("Entendido", null).show();
    }

    public final KeyPair localKeyPair() {
        // Any failure is rethrown as IllegalStateException, so runSafely shows its message.
        try { return contact.getOrCreateKeyPair(); }
        catch (Exception error) { throw new IllegalStateException(error.getMessage()); }
    }

    public final PublicKey contactPublicKey() {
        // A missing peer key becomes an IllegalArgumentException whose message tells the user to
        // link first.
        PublicKey key = contact.getPeerPublicKey();
        if (key == null) {
            throw new IllegalArgumentException("Vincula primero el contacto en ambos teléfonos desde Comprobar con mi contacto.");
        }
        return key;
    }

    /**
     * The sensitive flag only chooses the warning text. The code itself is handed to the dialog's
     * positive action.
     */
    public final void shareCode(String code, boolean sensitive) {
        new SecureAlertBuilder(this).setTitle("Compartir código").setMessage(sensitive
            ? "La respuesta incluye tu destino, importe y moneda. Está firmada, pero no cifrada por Génesis. La aplicación y quien reciba el código podrán leerla. Elige el contacto correcto."
            : "Compartirás un código firmado de consulta o negativa. No incluye el importe ni el destino originales. La aplicación de mensajería guardará su propia copia. Elige el contacto correcto.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Elegir aplicación", new DialogActionListener(this, code, 3)).show();
    }

    public final void requestDeviceConfirmation(ChallengeData request, Declaration response) {
        ConfirmTask action = new ConfirmTask(this, request, response, 1);
        // Cleared first, so an early return leaves no stale action waiting for a result.
        pendingSignAction = null;
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Without a secure lock screen no credential prompt exists, so the user is told and
        // nothing is pending.
        if (!keyguard.isDeviceSecure()) {
            showDialog("Configura un bloqueo de pantalla en Android para responder."); return;
        }
        Intent intent = keyguard.createConfirmDeviceCredentialIntent("Escudo Génesis",
            "Confirma el bloqueo de este teléfono para firmar esta respuesta.");
        if (intent == null) { showDialog("No está disponible la confirmación del sistema."); return; }
        // Stored before launching, so onActivityResult can find it. If the launch throws, it is
        // cleared and the error passes to the caller.
        pendingSignAction = action;
        try { startActivityForResult(intent, REQUEST_DEVICE_CONFIRM); }
        catch (RuntimeException error) { pendingSignAction = null; throw error; }
    }

    public final void releaseSession() {
        VerificationSession current = pendingSession;
        // The closed flag is set while holding the session's own monitor.
        if (current != null) synchronized (current) { current.closed = true; }
        pendingSession = null;
        fixedRequest = null;
        pendingSignAction = null;
    }

    public final void runSafely(Runnable action) {
        try { action.run(); }
        catch (Exception error) {
            // Only IllegalArgumentException and IllegalStateException messages reach the user; any
            // other exception shows a generic message.
            String message = error instanceof IllegalArgumentException
                || error instanceof IllegalStateException
                    ? error.getMessage() : "No se pudo completar. No se ha confirmado nada.";
            showDialog(message);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DEVICE_CONFIRM) return;
        // The action is taken and cleared before running, so one confirmation signs at most once.
        // A cancelled prompt or a missing action only shows the not-signed notice.
        ConfirmTask action = pendingSignAction;
        pendingSignAction = null;
        if (resultCode == RESULT_OK && action != null) runSafely(action);
        else showDialog("No se ha firmado ni enviado una respuesta.");
    }
}
