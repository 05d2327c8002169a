/*
 * Builds the main window's screens in code and moves between them: the show… methods call
 * setupScreen, which replaces the whole view tree and clears per-screen state, then append cards,
 * buttons and inputs into the shared content layout through the add… helpers. Navigation comes in
 * through onCreate, onNewIntent and handleIntent, which read a screen key or shared plain text,
 * and onResume redraws the screen named in currentScreen. Administrative screens depend on the
 * device lock: requestAdminAccess starts the system credential check, and onActivityResult opens a
 * two-minute window held in adminUnlocked and adminUntilMs. onStop closes that window and wipes
 * typed text and the pending review summary.
 */
package com.jalnobex.app;

import app.actions.ActionClickListener;
import app.actions.ClickHandler;
import app.actions.PictureInPictureCompat;
import app.guard.CallScreeningRoles;
import app.guard.CheckChangeListener;
import app.guard.ConstrainedLinearLayout;
import app.guard.EncryptedJournal;
import app.guard.GuardUtils;
import app.guard.InputChangeWatcher;
import app.guard.InsetsConsumer;
import app.guard.MenuAction;
import app.guard.NavigationAction;
import app.guard.NumberInputAction;
import app.guard.ScreenActionRunnable;
import app.guard.SecureAlertBuilder;
import app.guard.ServiceAdapter;
import app.guard.SpeechSessionState;
import app.guard.StringPair;
import app.guard.UnblockClickListener;
import app.messaging.SystemApiHelper;

import sorting.SessionFlags;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import tasks.TaskRunnable;

public final class MainActivity extends Activity {

  /**
   * Character cap shared by three paths: shared text in handleIntent, the review input's length
   * filter and the clipboard limit for that input in pasteClipboard. The share toast quotes the
   * same 10.000 figure, so it must change together with this value.
   */
  private static final int GENESIS_TEXT_LIMIT = 10_000;
  /**
   * Palette used by the builders below. The screen background here also fills the copy buttons in
   * the blocked list. CARD_COLOR backs cards, inputs and secondary buttons, and ACCENT_COLOR backs
   * primary buttons.
   */
  public static final int backgroundColor = Color.rgb(244, 248, 254);
  public static final int CARD_COLOR = Color.rgb(231, 240, 255);
  public static final int TEXT_COLOR = Color.rgb(16, 35, 71);
  public static final int SECONDARY_TEXT_COLOR = Color.rgb(85, 103, 128);
  public static final int ACCENT_COLOR = Color.rgb(23, 98, 212);
  public static final int warningColor = Color.rgb(145, 95, 0);

  /**
   * Per-visit state, created once with the activity. Its code is blanked by setupScreen and
   * onStop, so a value built on one screen does not carry over to the next screen or past leaving
   * the app.
   */
  public final SpeechSessionState sessionState;
  /**
   * Root that every add… helper writes into. setupScreen assigns it, so no helper may run before
   * the first setupScreen call.
   */
  public ConstrainedLinearLayout content;
  public EditText expectedIbanInput;
  public EditText currentIbanInput;
  public EditText reviewInput;
  public TextView statusView;
  public TextView hintView;
  /**
   * Created in onCreate. Review summaries are appended to it in saveSummary.
   */
  public EncryptedJournal summaryStore;
  /**
   * Result of the latest review, waiting to be saved. setupScreen, onStop and a successful save
   * set it to null, so a summary can be saved at most once and only on the screen that produced
   * it.
   */
  public JSONObject lastSummary;
  /**
   * Unlock flag, read together with adminUntilMs in isAdminUnlocked. A true flag alone does not
   * grant access once the deadline has passed.
   */
  public boolean adminUnlocked;
  /**
   * Deadline on the SystemClock.elapsedRealtime scale, or 0 when locked.
   */
  public long adminUntilMs;
  /**
   * Key of the screen on display. onResume uses it to decide what to rebuild after the app returns
   * to the foreground.
   */
  public String currentScreen = "home";
  /**
   * Screen to open once the credential check succeeds. onActivityResult compares it with
   * "blocked-list" to choose between the list and the admin screen.
   */
  public String adminTarget = "admin";
  /**
   * Text waiting to be written when result 32 arrives. onActivityResult reads it once and clears
   * it.
   */
  public String pendingExport;
  /**
   * Private preferences holding the feature toggles. They are read through getLocalFlag, and a
   * missing key counts as enabled.
   */
  public SharedPreferences localSettings;
  /** Extended mode flag; "‹ Volver al inicio" clears it before home is rebuilt. */
  public boolean extendedMode;

  /**
   * The session state is built here rather than in onCreate so the final field exists before any
   * lifecycle callback. Its code starts empty, the same value setupScreen and onStop write back.
   */
  public MainActivity() {
    SpeechSessionState state = new SpeechSessionState();
    state.source = new SecureRandom();
    state.code = "";
    sessionState = state;
  }

  /** Builds the metadata stored for a review; it holds no reviewed text. */
  public static JSONObject createEventJson(String type, int signals, Boolean ibansMatch) {
    // JSONObject.put declares the checked JSONException, so any failure is rethrown unchecked and
    // callers need no try block. When ibansMatch is null the "iban_coinciden" key is left out
    // entirely rather than stored as null. The external-action flag is always written as false.
    try {
      JSONObject summary = new JSONObject();
      summary.put("id", UUID.randomUUID().toString());
      summary.put("version", "0.7.6");
      summary.put("hora_dispositivo_ms", System.currentTimeMillis());
      summary.put("tipo", type);
      summary.put("senales", signals);
      if (ibansMatch != null) summary.put("iban_coinciden", ibansMatch);
      summary.put("accion_externa_ejecutada", false);
      return summary;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Order matters here. FLAG_SECURE is added before any content is set. The journal and
   * localSettings must exist before handleIntent, because handleIntent can reach showReviewScreen,
   * which reads getLocalFlag. The home screen is drawn first so the window has a layout even when
   * the launch intent carries nothing to route.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PictureInPictureCompat.hideOverlayWindows(getWindow());
    summaryStore = new EncryptedJournal(this);
    localSettings = getSharedPreferences("genesis-local-settings", MODE_PRIVATE);
    GuardUtils.createBlockChannel(this);
    showHomeScreen();
    handleIntent(getIntent());
  }

  /**
   * The new intent replaces the stored one so later getIntent calls see it. Clearing adminUnlocked
   * makes isAdminUnlocked false whatever adminUntilMs still holds, so arriving from outside always
   * needs a fresh credential check.
   */
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    adminUnlocked = false;
    handleIntent(intent);
  }

  /**
   * Android delivers onActivityResult before onResume, so an unlock granted by the credential
   * screen is already in force when this check runs. An expired unlock sends admin and
   * blocked-list back to home. Screens not named here, such as review or money, keep their current
   * views.
   */
  @Override
  public final void onResume() {
    super.onResume();
    if ((currentScreen.equals("admin") || currentScreen.equals("blocked-list")) && !isAdminUnlocked()) {
      showHomeScreen();
      return;
    }
    if (currentScreen.equals("permissions")) {
      showPermissionsScreen();
    } else if (currentScreen.equals("status")) {
      showStatusScreen();
    } else if (currentScreen.equals("storage")) {
      showStorageScreen();
    } else if (currentScreen.equals("calls")) {
      showCallsScreen();
    } else if (currentScreen.equals("social")) {
      showSocialScreen();
    } else if (currentScreen.equals("home")) {
      showHomeScreen();
    }
  }

  /**
   * Results tagged 66 redraw the social screen. Results tagged 34 or 35 redraw the permissions
   * screen so its cards reflect the new grant. Android hands back an empty grantResults when a
   * request is interrupted, so that case is treated as a refusal. Only the first entry is checked.
   */
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 66) {
      showSocialScreen();
      return;
    }
    if (requestCode == 34 || requestCode == 35) {
      showPermissionsScreen();
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        toast("Permiso no concedido. Puedes revisarlo desde el botón de Ajustes; las otras ayudas siguen disponibles.");
      }
    }
  }

  /**
   * Runs whenever the activity leaves the foreground. It drops the admin window and the unsaved
   * summary, and empties every input that is still attached, so a typed IBAN or reviewed text does
   * not survive a trip to another app. Null checks are needed because the current screen may not
   * have built those views.
   */
  @Override
  public final void onStop() {
    super.onStop();
    sessionState.code = "";
    if (statusView != null) statusView.setText("Comprobación cerrada. Genera otra al volver.");
    adminUnlocked = false;
    adminUntilMs = 0;
    lastSummary = null;
    if (reviewInput != null) reviewInput.setText("");
    if (expectedIbanInput != null) expectedIbanInput.setText("");
    if (currentIbanInput != null) currentIbanInput.setText("");
  }

  /**
   * A "genesis_screen" extra is removed once read, so recreating the activity with the same intent
   * does not navigate again. An unknown key falls through to the share handling below. Shared text
   * is checked untrimmed against 1 to GENESIS_TEXT_LIMIT characters: 10,001 characters, even if
   * mostly spaces, are rejected. Trimmed text starting "EG2." goes to the independent screen and
   * "EG1." to the family screen. Anything else fills the review input.
   */
  public final void handleIntent(Intent intent) {
    if (intent != null && intent.hasExtra("genesis_screen")) {
      String screen = intent.getStringExtra("genesis_screen");
      intent.removeExtra("genesis_screen");
      if ("storage".equals(screen)) {
        showStorageScreen();
        return;
      }
      if ("calls".equals(screen)) {
        showCallsScreen();
        return;
      }
      if ("family".equals(screen)) {
        openFamily(null);
        return;
      }
      if ("status".equals(screen)) {
        showStatusScreen();
        return;
      }
      if ("attention".equals(screen)) {
        showAttentionScreen();
        return;
      }
      if ("social".equals(screen)) {
        showSocialScreen();
        return;
      }
    }
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    if (!"text/plain".equals(intent.getType())) {
      toast("Solo se acepta texto compartido.");
      return;
    }
    try {
      CharSequence shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      intent.removeExtra(Intent.EXTRA_TEXT);
      if (shared == null || shared.length() == 0 || shared.length() > GENESIS_TEXT_LIMIT) {
        toast("Comparte entre 1 y 10.000 caracteres.");
        return;
      }
      if (shared.toString().trim().startsWith("EG2.")) {
        openIndependent(shared.toString().trim());
        return;
      }
      if (shared.toString().trim().startsWith("EG1.")) {
        openFamily(shared.toString().trim());
        return;
      }
      // showReviewScreen leaves reviewInput null when the "review" toggle is off, so the shared
      // text is dropped in that case.
      showReviewScreen();
      if (reviewInput != null) reviewInput.setText(shared.toString());
    } catch (RuntimeException ignored) {
      toast("No se pudo leer el texto compartido.");
    }
  }

  /**
   * setupScreen does not reset hintView, so every screen builder clears it, or sets it, right
   * after the header.
   */
  public final void showHomeScreen() {
    setupScreen("home", "Tu defensa ante las estafas", "Comprueba la petición, no solo la voz.");
    hintView = null;
    LinearLayout socialRow = new LinearLayout(this);
    socialRow.setGravity(Gravity.CENTER_VERTICAL);
    socialRow.setPadding(dp(16), dp(14), dp(16), dp(14));
    socialRow.setBackground(roundedBackground(Color.WHITE));
    ImageView shield = new ImageView(this);
    shield.setImageResource(R.drawable.ic_home_messages);
    socialRow.addView(shield, new LinearLayout.LayoutParams(dp(32), dp(32)));
    LinearLayout statusText = new LinearLayout(this);
    statusText.setOrientation(LinearLayout.VERTICAL);
    statusText.setPadding(dp(14), 0, dp(6), 0);
    TextView statusTitle = createTextView(17, TEXT_COLOR, "Avisos de mensajes");
    statusTitle.setTypeface(null, Typeface.BOLD);
    statusTitle.setPadding(0, 0, 0, dp(3));
    statusText.addView(statusTitle);
    TextView statusDetail = createTextView(14, SECONDARY_TEXT_COLOR, SocialNotificationGuard.shortStatus(this));
    statusDetail.setPadding(0, 0, 0, 0);
    statusText.addView(statusDetail);
    socialRow.addView(statusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageView go = new ImageView(this);
    go.setImageResource(R.drawable.ic_home_chevron);
    socialRow.addView(go, new LinearLayout.LayoutParams(dp(16), dp(16)));
    // Touches are discarded while another window covers the row, so an overlay cannot pass taps
    // through to it.
    socialRow.setFilterTouchesWhenObscured(true);
    socialRow.setFocusable(true);
    // The whole row is one focusable element, so screen readers announce the title and current
    // status as a single label instead of the separate texts inside it.
    socialRow.setContentDescription("Avisos de mensajes. " + SocialNotificationGuard.shortStatus(this) + ". Abrir configuración.");
    socialRow.setOnClickListener(new ClickHandler(2, this));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(16), 0, dp(6));
    content.addView(socialRow, lp);
    addActionButton("Protección automática del chat", R.drawable.ic_home_shield, true, new NavigationAction(this, 6));
    addActionButton("Activar protección", R.drawable.ic_home_shield, true, new NavigationAction(this, 7));
    addActionButton("Mis cuentas", R.drawable.ic_home_calls, false, new MenuAction(this, 0));
    addActionButton("Más ayudas", R.drawable.ic_home_help, false, new MenuAction(this, 1));
    addButton("Volver a IxteRen", false, new MenuAction(this, 2));
    TextView footer = addTextView(13, SECONDARY_TEXT_COLOR, SocialNotificationGuard.isReady(this)
        ? "Consulta el alcance en Más ayudas → Avisos de mensajes." : "Revisa los permisos para empezar.");
    footer.setGravity(Gravity.CENTER);
    footer.setPadding(0, dp(24), 0, dp(8));
  }

  /**
   * Decorates a button made by addButton. For primary buttons the flat accent background is
   * replaced with a left-to-right gradient. Both drawables are mutated before tinting, so
   * whitening the chevron does not recolor other users of the same resource. Explicit bounds are
   * required because setCompoundDrawablesRelative uses the bounds already set: a 26 dp icon at the
   * start and a 16 dp chevron at the end, which swap sides in right-to-left layouts.
   */
  public final void addActionButton(String text, int resource, boolean primary, Runnable action) {
    Button button = addButton(text, primary, action);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setTypeface(null, Typeface.BOLD);
    button.setMinHeight(dp(64));
    if (primary) {
      GradientDrawable heroBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
          new int[] { Color.rgb(13, 81, 208), Color.rgb(31, 111, 217) });
      heroBackground.setCornerRadius(dp(16));
      button.setBackground(heroBackground);
    }
    Drawable icon = getDrawable(resource).mutate();
    Drawable chevron = getDrawable(R.drawable.ic_home_chevron).mutate();
    icon.setBounds(0, 0, dp(26), dp(26));
    chevron.setBounds(0, 0, dp(16), dp(16));
    if (primary) chevron.setTint(Color.WHITE);
    button.setCompoundDrawablePadding(dp(14));
    button.setCompoundDrawablesRelative(icon, null, chevron, null);
  }

  /**
   * The status card is recomputed each time the screen is built. Because onResume rebuilds
   * "calls", a change made in system settings shows up on return.
   */
  public final void showCallsScreen() {
    setupScreen("calls", "Filtro de llamadas", "Tu lista, tu decisión. Solo en este teléfono.");
    hintView = null;
    addCard("Estado actual", ActivationActivity.describeStatus(this));
    addButton("Activar paso a paso", true, new MenuAction(this, 3));
    addButton("Mis números bloqueados", false, new MenuAction(this, 4));
    addButton("Me están llamando · necesito ayuda", false, new MenuAction(this, 5));
    addCard("Qué bloquea", "Génesis solicita a Android rechazar los números que tú hayas añadido, cuando el filtrado y la lista están activados. Conserva el registro del sistema para que puedas revisarlo.");
    addTextView(15, SECONDARY_TEXT_COLOR, "No es una lista de estafadores. El número mostrado puede ser suplantado. No bloquea automáticamente todos los números desconocidos ni lee tus SMS. Sin permiso de contactos, Android puede excluir de la revisión las llamadas de tu agenda.");
    addButton("Configurar mis avisos", false, new ScreenActionRunnable(this, 9));
  }

  public final void showAttentionScreen() {
    setupScreen("attention", "Un rato de tranquilidad", "Decide a quién quieres escuchar.");
    hintView = null;
    addCard("1 · Elige tus excepciones", "En No molestar de Android, permite las personas importantes, las llamadas repetidas y los avisos que necesites. Revisa las opciones disponibles en tu teléfono.");
    addCard("2 · Prueba con alguien de confianza", "Después de configurar las excepciones, pide una llamada de prueba. Una llamada urgente o un aviso de Génesis no tienen garantizado saltarse el silencio.");
    addButton("Abrir ajustes de sonido", true, new MenuAction(this, 18));
    addTextView(15, SECONDARY_TEXT_COLOR, "Génesis no activa el silencio por ti. El acceso opcional a avisos de redes sociales tiene su propia autorización. Puedes cambiar el sonido desde los ajustes del teléfono.");
  }

  /**
   * Static and driven entirely through the activity passed in. It therefore takes effect only on
   * that activity's current content tree.
   */
  public static void showMoneyScreen(MainActivity activity) {
    activity.setupScreen("money", "Antes de enviar dinero", "Elige qué quieres comprobar.");
    activity.hintView = null;
    activity.addCard("No prestes tu cuenta", "No prestes tu cuenta para que otra persona reciba y mueva dinero a través de ti, aunque te ofrezca una comisión, un trabajo o lo presente como un favor.");
    activity.addCard("Si ya recibiste dinero sospechoso", "Si ya recibiste dinero sospechoso, no lo gastes ni lo reenvíes por indicaciones de esa persona. Contacta con tu banco por su app o número oficial y conserva los mensajes.");
    activity.addCard("Una foto no acredita identidad", "Una foto puede estar robada o manipulada. Una foto auténtica tampoco demuestra quién controla la cuenta. Comprueba por un canal que ya conocías antes de enviar dinero, documentos o códigos.");
    TextView family = activity.addButton("Preguntar a mi contacto", true, new NavigationAction(activity, 0));
    family.setTypeface(null, Typeface.BOLD);
    family.setMinHeight(activity.dp(60));
    activity.addTextView(16, SECONDARY_TEXT_COLOR, "Comprobación de prueba entre dos teléfonos vinculados.");
    TextView iban = activity.addButton("Comparar dos cuentas", true, new NavigationAction(activity, 1));
    iban.setTypeface(null, Typeface.BOLD);
    iban.setMinHeight(activity.dp(60));
    activity.addTextView(16, SECONDARY_TEXT_COLOR, "Pega el IBAN que conocías y el que te acaban de enviar.");
    activity.addTextView(15, SECONDARY_TEXT_COLOR, "Génesis no realiza pagos. Una coincidencia no garantiza que la petición sea segura.");
  }

  /**
   * Reads free and total bytes of the app's internal files volume. Readings are used only when
   * they are consistent, that is total above zero and free between zero and total; otherwise the
   * fallback text stays. The low-space line appears below 1_073_741_824 bytes (1 GiB). Example:
   * 800 MB free of 64 GB adds the warning, while 5 GB free does not.
   */
  public final void showStorageScreen() {
    setupScreen("storage", "Espacio y batería", "Revisa el espacio y elige qué hacer.");
    hintView = null;
    String space = "No se pudo consultar el espacio disponible.";
    try {
      StatFs stat = new StatFs(getFilesDir().getAbsolutePath());
      long free = stat.getAvailableBytes();
      long total = stat.getTotalBytes();
      if (total > 0 && free >= 0 && free <= total) {
        space = Formatter.formatFileSize(this, free) + " disponibles de "
            + Formatter.formatFileSize(this, total) + " en el almacenamiento interno."
            + (free < 1_073_741_824L ? "\nQueda poco espacio. Revisa los archivos grandes desde los ajustes del teléfono." : "")
            + "\nEs una lectura actual; no es la cantidad que se puede limpiar.";
      }
    } catch (RuntimeException ignored) {
      // Keep the fallback text.
    }
    addCard("Espacio disponible", space);
    addButton("Volver a comprobar", false, new MenuAction(this, 11));
    addCard("Caché web de Vobix", "Copias temporales de páginas e imágenes. Android no indica aquí cuánto ocupará esta limpieza. Puede liberar poco espacio o ninguno.");
    addButton("Limpiar caché de Vobix", true, new MenuAction(this, 12));
    addButton("Abrir almacenamiento de Android", false, new MenuAction(this, 13));
    addTextView(15, SECONDARY_TEXT_COLOR, "Tus conversaciones, claves y fotos pendientes se conservan. No usamos la opción Borrar datos y no vaciamos la caché privada de otras apps. El almacenamiento en la nube no amplía por sí solo la memoria física del teléfono.");
    addTextView(14, SECONDARY_TEXT_COLOR, "Esta limpieza la decides tú en este teléfono. No hay borrado remoto ni mantenimiento automático activado.");
    addButton("Revisar batería y consumo", false, new MenuAction(this, 14));
  }

  /**
   * refreshState runs before any card reads the guard, so the explanation and button choices below
   * reflect the state it leaves behind.
   */
  public final void showSocialScreen() {
    setupScreen("social", "Avisos de mensajes", "Una ayuda opcional para detectar peticiones sospechosas.");
    hintView = null;
    SocialNotificationGuard.refreshState(this);
    addCard("Estado en este teléfono", SocialNotificationGuard.explanationText(this));
    SharedPreferences social = getSharedPreferences("genesis-social-settings", MODE_PRIVATE);
    addCard("Fuentes elegidas", "Redes sociales: " + (social.getBoolean("consent-v1", false) ? "autorizadas" : "desactivadas")
        + ". SMS visibles: " + (SocialNotificationGuard.isSmsAppUnchanged(this) ? "autorizados"
        : social.getBoolean("sms-consent-v1", false) ? "pendientes de revisar" : "desactivados") + ".");
    addCard("Antes de autorizar", "Android permite acceso amplio a las notificaciones. Génesis solo analiza el texto disponible de Facebook, Facebook Lite, Instagram, Messenger y Messenger Lite, incluso mientras Génesis no está abierto. Lo procesa en este teléfono para avisarte de posibles estafas; no lo guarda ni lo envía al servidor ni a familiares. Descarta las notificaciones de las demás apps sin analizar su texto. La opción de SMS se autoriza por separado más abajo.");
    addCard("Qué puede faltar", "No lee el historial ni ve mensajes ocultos o sin notificación. Si estás dentro de una conversación, la red social puede no publicar un aviso. No bloquea enlaces, perfiles ni pagos dentro de esas apps. No verifica identidades y puede equivocarse. Una foto o una videollamada tampoco prueba quién está detrás.");
    // With no "consent-v1" only the accept button appears. Once consent is stored, the buttons
    // switch to listener access and turning the review off.
    if (!social.getBoolean("consent-v1", false)) {
      addButton("Acepto · configurar avisos", true, new MenuAction(this, 19));
    } else {
      addButton(SocialNotificationGuard.isListenerEnabled(this) ? "Revisar acceso de Android" : "Conceder acceso de Android", true, new MenuAction(this, 21));
      addButton("Desactivar esta revisión", false, new MenuAction(this, 22));
    }
    addCard("SMS visibles · opcional", "Si lo aceptas, Génesis revisará también las notificaciones visibles de tu app de mensajes predeterminada (SMS, MMS o RCS). No lee la bandeja ni el historial, no copia códigos, no cancela mensajes y no ve contenido que Android o la app oculten. Se procesa localmente, sin guardar el texto ni enviarlo a familiares o servidores. No garantiza detectar todas las estafas.");
    // Trace of the SMS buttons: with no SMS consent, only "Acepto · revisar SMS visibles" appears.
    // With consent and an unchanged SMS app, only the turn-off button appears. With consent and a
    // changed app, "Revisar permiso de SMS" appears as well as turning it off.
    if (!social.getBoolean("sms-consent-v1", false) || !SocialNotificationGuard.isSmsAppUnchanged(this)) {
      addButton(social.getBoolean("sms-consent-v1", false) ? "Revisar permiso de SMS" : "Acepto · revisar SMS visibles",
          false, new MenuAction(this, 23));
    }
    if (social.getBoolean("sms-consent-v1", false)) {
      addButton("Desactivar revisión de SMS", false, new MenuAction(this, 24));
    }
    if (!SocialNotificationGuard.canPostWarnings(this)) addButton("Permitir avisos de Génesis", false, new MenuAction(this, 25));
    addTextView(14, SECONDARY_TEXT_COLOR, "Puedes desactivar la revisión aquí y revocar el acceso en Ajustes de Android → Acceso a notificaciones. Los avisos pueden retrasarse o no sonar por la conexión, los permisos o No molestar.");
  }

  /** The home row "Avisos de mensajes" opens the social screen. */
  public final void handlePrimaryAction() {
    showSocialScreen();
  }

  /**
   * Every card reads live state at build time. onResume rebuilds "status", so returning from a
   * settings screen refreshes the readings.
   */
  public final void showStatusScreen() {
    setupScreen("status", "Mi Escudo y batería", "Estado observado ahora en este teléfono.");
    hintView = null;
    addCard("Avisos de mensajes", SocialNotificationGuard.explanationText(this));
    addCard("Otras revisiones", "Puedes compartir un texto con Génesis para comprobarlo. Los SMS visibles requieren su permiso separado. No lee conversaciones completas de otras aplicaciones.");
    addCard("Filtro de llamadas", ActivationActivity.describeStatus(this));
    addCard("Avisos", GuardUtils.canNotifyBlocks(this)
        ? "Android permite los avisos de Génesis. Esto no confirma que se reciban ni que suenen."
        : "Los avisos de Génesis no están permitidos. Revisa el permiso y el canal en Ajustes.");
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    addCard("Bloqueo del teléfono", keyguard == null ? "No se pudo consultar el bloqueo."
        : keyguard.isDeviceSecure() ? "Android informa de que hay un bloqueo de pantalla configurado."
        : "No hay un bloqueo de pantalla seguro configurado. Puedes activarlo en Ajustes de Android.");
    String batteryStatus = "No se pudo leer el nivel de batería.";
    try {
      // Passing a null receiver returns the sticky battery broadcast without registering anything,
      // so nothing has to be unregistered later. Percent is level*100/scale, rounded: level 45 of
      // 100 gives 45%, and level 3 of 4 gives 75%. Missing or out-of-range extras keep the
      // fallback text, though " Cargando." can still be appended to it.
      Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (battery != null) {
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int pluggedStatus = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (level >= 0 && scale > 0 && level <= scale) batteryStatus = "Batería: " + Math.round(level * 100f / scale) + "%.";
        if (pluggedStatus == BatteryManager.BATTERY_STATUS_CHARGING) batteryStatus += " Cargando.";
      }
      PowerManager power = getSystemService(PowerManager.class);
      batteryStatus += power == null ? "\nAhorro de energía: no disponible."
          : power.isPowerSaveMode() ? "\nAhorro de energía activado." : "\nAhorro de energía desactivado.";
    } catch (Exception ignored) {
      // Keep the text collected so far.
    }
    addCard("Batería", batteryStatus);
    addButton("Ver consumo de batería", true, new MenuAction(this, 20));
    addButton("Ahorro de energía", false, new MenuAction(this, 29));
    addTextView(15, SECONDARY_TEXT_COLOR, "En Ajustes puedes ver qué apps consumen más. Restringir Génesis puede retrasar sus avisos. Génesis no congela otras apps ni garantiza más horas de batería.");
    addButton("Permisos y prueba de avisos", false, new ScreenActionRunnable(this, 9));
    addTextView(14, SECONDARY_TEXT_COLOR, "Esta revisión no detecta todas las amenazas ni certifica que el teléfono esté libre de malware.");
  }

  /**
   * Must run before any add… call on a new screen. It resets the session code, the status, the
   * three inputs and the pending summary, so stale views or results from the previous screen
   * cannot be used. It then replaces the whole view tree: a ScrollView holding a FrameLayout that
   * holds content. Home gets a larger logo and name (96 dp against 56 dp).
   */
  public final void setupScreen(String key, String title, String subtitle) {
    sessionState.code = "";
    statusView = null;
    currentScreen = key;
    currentIbanInput = null;
    expectedIbanInput = null;
    reviewInput = null;
    lastSummary = null;
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(backgroundColor);
    FrameLayout canvas = new FrameLayout(this);
    content = new ConstrainedLinearLayout(this, this, 1);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(20), dp(24), dp(28));
    canvas.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    scroll.addView(canvas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.setOnApplyWindowInsetsListener(new InsetsConsumer(7));
    setContentView(scroll);
    boolean home = key.equals("home");
    LinearLayout brand = new LinearLayout(this);
    brand.setOrientation(LinearLayout.VERTICAL);
    brand.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ic_genesis_icon);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(home ? 96 : 56), dp(home ? 96 : 56));
    logoParams.gravity = Gravity.CENTER_HORIZONTAL;
    brand.addView(logo, logoParams);
    TextView appName = createTextView(home ? 28 : 22, TEXT_COLOR, "Escudo Génesis");
    appName.setTypeface(null, Typeface.BOLD);
    appName.setIncludeFontPadding(false);
    appName.setGravity(Gravity.CENTER);
    appName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    appName.setPadding(0, dp(home ? 8 : 4), 0, 0);
    brand.addView(appName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView brandName = createTextView(home ? 15 : 13, ACCENT_COLOR, "Anti-Estafas");
    brandName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    brandName.setLetterSpacing(0.06f);
    brandName.setIncludeFontPadding(false);
    brandName.setGravity(Gravity.CENTER);
    brandName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    brandName.setPadding(0, dp(7), 0, 0);
    brand.addView(brandName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    brand.setPadding(0, 0, 0, dp(home ? 22 : 18));
    content.addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Line breaks in titles are flattened to spaces: "Administrar\neste teléfono" shows as
    // "Administrar este teléfono". Home titles use 22 sp, other screens 26 sp.
    TextView titleView = addTextView(key.equals("home") ? 22 : 26, TEXT_COLOR, title.replace('\n', ' '));
    titleView.setTypeface(null, Typeface.BOLD);
    TextView subtitleView = addTextView(16, SECONDARY_TEXT_COLOR, subtitle);
    if (key.equals("home")) {
      titleView.setGravity(Gravity.CENTER);
      subtitleView.setGravity(Gravity.CENTER);
    }
    // The blocked-list, permissions and "more" screens get a plain back button built with action
    // 1. Every other screen except home gets the back-to-start button built with action 17.
    if (key.equals("blocked-list") || key.equals("permissions") || key.equals("more")) addButton("‹ Volver", false, new ScreenActionRunnable(this, 1));
    else if (!key.equals("home")) addButton("‹ Volver al inicio", false, new ScreenActionRunnable(this, 17));
  }

  /**
   * Builds a text view but does not attach it. Size is in scaled pixels, and extra line spacing
   * and vertical padding come from dp, so they follow screen density.
   */
  public final TextView createTextView(int size, int color, String text) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dp(3), 1);
    view.setPadding(0, dp(8), 0, dp(8));
    return view;
  }

  /**
   * Same as createTextView but also appends the view to content, so it needs setupScreen to have
   * run.
   */
  public final TextView addTextView(int size, int color, String text) {
    TextView view = createTextView(size, color, text);
    content.addView(view);
    return view;
  }

  /**
   * Appends a label and then the field. The LengthFilter caps typed and set text at limit
   * characters. Suggestions, autofill and saving the view state are turned off so the text is not
   * kept outside this screen; onStop and setupScreen handle clearing it. Multiline fields start
   * four lines tall.
   */
  public final EditText addInput(String label, String hint, int limit, boolean multiline) {
    addTextView(15, TEXT_COLOR, label);
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setHintTextColor(SECONDARY_TEXT_COLOR);
    input.setTextColor(TEXT_COLOR);
    input.setTextSize(16);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    input.setGravity(Gravity.TOP);
    input.setMinLines(multiline ? 4 : 1);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
    input.setPadding(dp(16), dp(14), dp(16), dp(14));
    input.setBackground(roundedBackground(CARD_COLOR));
    input.setSaveEnabled(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    input.setPrivateImeOptions("nm");
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    content.addView(input, params);
    input.addTextChangedListener(new InputChangeWatcher(this, 0));
    return input;
  }

  /**
   * Every button discards touches while obscured. Clearing the background tint keeps the theme
   * from recoloring the rounded shape: white text on the accent color for primary buttons, dark
   * text on the card color for the rest. The action runs through an ActionClickListener rather
   * than being set directly.
   */
  public final Button addButton(String text, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setFilterTouchesWhenObscured(true);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(17);
    button.setTextColor(primary ? Color.WHITE : TEXT_COLOR);
    button.setMinHeight(dp(56));
    button.setPadding(dp(16), dp(14), dp(16), dp(14));
    button.setBackground(roundedBackground(primary ? ACCENT_COLOR : CARD_COLOR));
    button.setBackgroundTintList(null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(10), 0, dp(2));
    content.addView(button, params);
    button.setOnClickListener(new ActionClickListener(this, 6, action));
    return button;
  }

  /**
   * The initial state comes from getLocalFlag, so a key that was never written shows as on.
   * Changes go through the CheckChangeListener bound to the same key.
   */
  public final void addToggle(String text, String key) {
    Switch toggle = new Switch(this);
    toggle.setText(text);
    toggle.setTextColor(TEXT_COLOR);
    toggle.setTextSize(16);
    toggle.setPadding(0, dp(18), 0, dp(18));
    toggle.setMinHeight(dp(60));
    toggle.setChecked(getLocalFlag(key));
    content.addView(toggle);
    toggle.setOnCheckedChangeListener(new CheckChangeListener(this, key, 1));
  }

  /**
   * Opening settings always closes the admin window, so later admin screens need a fresh
   * credential check.
   */
  public final void showSettingsScreen() {
    adminUnlocked = false;
    adminUntilMs = 0;
    setupScreen("settings", "Ajustes", "Elige lo que necesitas.");
    hintView = null;
    addButton("Números bloqueados", false, new MenuAction(this, 4));
    addButton("Permisos y avisos", false, new ScreenActionRunnable(this, 9));
    addButton("Más opciones", false, new MenuAction(this, 16));
    addButton("Un rato de tranquilidad", false, new MenuAction(this, 17));
  }

  /**
   * When locked, ensureUnlocked starts the credential check with target "blocked-list", and
   * onActivityResult calls back here once it succeeds. Below Android 10 only an explanation is
   * shown, because RoleManager needs that level. The enabled switch reads the "enabled" flag from
   * listState.source, used as SharedPreferences.
   */
  public final void showBlockedListScreen() {
    if (!isAdminUnlocked()) {
      ensureUnlocked();
      return;
    }
    setupScreen("blocked-list", "Números bloqueados", "Añade un número o quítalo de tu lista.");
    hintView = null;
    SpeechSessionState listState = new SpeechSessionState(this);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      addTextView(14, SECONDARY_TEXT_COLOR, "La integración de llamadas de esta versión requiere Android 10 o posterior.");
    } else {
      RoleManager roleManager = getSystemService(RoleManager.class);
      boolean available = roleManager != null && CallScreeningRoles.isCallScreeningAvailable(roleManager);
      boolean selected = available && SystemApiHelper.isCallScreeningHeld(roleManager);
      addTextView(14, SECONDARY_TEXT_COLOR, selected ? "Android ha concedido el filtrado a Génesis."
          : "El filtrado de Génesis todavía no está seleccionado en Android.");
      if (!available) {
        addTextView(14, SECONDARY_TEXT_COLOR, "Este dispositivo no ofrece el rol de filtrado compatible.");
      } else {
        if (!selected) addButton("Elegir Génesis para filtrar llamadas", false, new TaskRunnable(this, 13, roleManager));
        Switch enabled = new Switch(this);
        enabled.setText("Usar mi lista personal");
        enabled.setTextSize(16);
        enabled.setTextColor(TEXT_COLOR);
        enabled.setPadding(0, dp(12), 0, dp(12));
        enabled.setMinHeight(dp(48));
        enabled.setChecked(((SharedPreferences) listState.source).getBoolean("enabled", false));
        content.addView(enabled);
        enabled.setOnCheckedChangeListener(new CheckChangeListener(this, listState, 2));
        EditText number = addInput("Número completo con prefijo de país", "Ejemplo: +34…", 40, false);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        addButton("Pegar número", false, new NumberInputAction(this, number, 0));
        addButton("Añadir a la lista", true, new NumberInputAction(this, number, 1));
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
          addButton("Permitir el filtrado de contactos", false, new ScreenActionRunnable(this, 9));
        }
      }
    }
    // Each stored tag is paired with its decrypted number, or null when there is no ciphertext or
    // salt, decryption throws, or the check below fails. The loop iterates a copy of the stored
    // set, so it does not touch the instance the preferences returned.
    SharedPreferences preferences = getSharedPreferences("genesis-personal-blocks", MODE_PRIVATE);
    ServiceAdapter adapter = new ServiceAdapter(0);
    List<StringPair> saved = new ArrayList<>();
    String salt = preferences.getString("salt", null);
    for (String token : new HashSet<>(preferences.getStringSet("tags", Collections.emptySet()))) {
      String visible = null;
      try {
        String encrypted = preferences.getString("number-v1." + token, null);
        if (encrypted != null && salt != null) {
          visible = adapter.decryptBlockedNumber(token, encrypted);
          // Show the number only if it still matches the stored tag.
          if (!token.equals(SpeechSessionState.hashNumber(visible, salt))) visible = null;
        }
      } catch (Exception ignored) {
        visible = null;
      }
      saved.add(new StringPair(token, visible));
    }
    Collections.sort(saved, new SessionFlags(3));
    if (saved.isEmpty()) {
      addTextView(15, SECONDARY_TEXT_COLOR, "Todavía no has añadido ningún número.");
    } else {
      // The count covers every tag, including hidden ones. Hidden entries get numbered labels: two
      // unreadable tags become "Bloqueo sin número visible 1" and "… 2", in sorted order, because
      // the counter is pre-incremented from 0.
      addTextView(15, SECONDARY_TEXT_COLOR, saved.size() + " números guardados");
      int hidden = 0;
      for (StringPair pair : saved) if (pair.second == null) hidden++;
      if (hidden > 0) {
        addCard("Hay " + hidden + " números sin mostrar", "Los bloqueos de versiones anteriores se conservan, pero no guardaban las cifras. Vuelve a añadir esos números para mostrarlos: no se duplicarán. También puede ocurrir si no se puede abrir un número guardado.");
      }
      int missingIndex = 0;
      for (StringPair item : saved) {
        String displayLabel = item.second != null ? item.second : "Bloqueo sin número visible "
            + (++missingIndex);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        row.setBackground(roundedBackground(CARD_COLOR));
        TextView name = createTextView(16, TEXT_COLOR, displayLabel);
        name.setTypeface(null, Typeface.BOLD);
        row.addView(name);
        // Only readable numbers get a copy button. Every row gets an unblock button, which
        // receives the tag pair and the label so hidden entries can be removed too.
        if (item.second != null) {
          Button copy = new Button(this);
          copy.setAllCaps(false);
          copy.setText("Copiar número");
          copy.setTextSize(15);
          copy.setTextColor(TEXT_COLOR);
          copy.setBackground(roundedBackground(backgroundColor));
          copy.setMinHeight(dp(48));
          copy.setContentDescription("Copiar " + displayLabel);
          LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          copyLp.setMargins(0, 0, 0, dp(8));
          row.addView(copy, copyLp);
          copy.setOnClickListener(new ActionClickListener(this, 5, item));
        }
        Button remove = new Button(this);
        remove.setAllCaps(false);
        remove.setText("Desbloquear");
        remove.setTextSize(15);
        remove.setTextColor(Color.WHITE);
        remove.setBackground(roundedBackground(ACCENT_COLOR));
        remove.setMinHeight(dp(48));
        remove.setContentDescription("Desbloquear " + displayLabel);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.addView(remove, buttonLp);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, dp(12), 0, dp(2));
        content.addView(row, rowLp);
        remove.setOnClickListener(new UnblockClickListener(this, item, displayLabel));
      }
    }
    addTextView(13, SECONDARY_TEXT_COLOR, "Solo se filtran los números de tu lista cuando está activada y Génesis está seleccionado como filtro. Android excluye números ocultos; el número mostrado puede ser suplantado.");
    addTextView(13, SECONDARY_TEXT_COLOR, "La lista se guarda únicamente en este teléfono. Quitar un número aquí no cambia un bloqueo que hayas configurado en otra aplicación.");
  }

  /**
   * Builds a new drawable on each call, so two views never share one background.
   */
  public final GradientDrawable roundedBackground(int color) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(16));
    return shape;
  }

  /**
   * Defaults to true: a toggle that was never saved counts as enabled.
   */
  public final boolean getLocalFlag(String key) {
    return localSettings.getBoolean(key, true);
  }

  /**
   * Records where to go after the check and drops any current unlock. Without a secure screen lock
   * a dialog explains the requirement and nothing is launched. createConfirmDeviceCredentialIntent
   * can still return null, which is reported with a toast. The result comes back to
   * onActivityResult under request code 31.
   */
  public final void requestAdminAccess(String target) {
    adminTarget = target;
    adminUnlocked = false;
    KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (!keyguard.isDeviceSecure()) {
      new SecureAlertBuilder(this)
          .setTitle("Protege la administración")
          .setMessage("Configura un PIN, patrón o contraseña de bloqueo en los ajustes de Android. Génesis usará esa comprobación para cambiar sus opciones.")
          .setPositiveButton("Entendido", null)
          .show();
      return;
    }
    Intent intent = keyguard.createConfirmDeviceCredentialIntent(
        "Administrar Escudo Génesis",
        "Confirma el bloqueo de este teléfono.");
    if (intent == null) {
      toast("No se pudo abrir la verificación del sistema.");
      return;
    }
    startActivityForResult(intent, 31);
  }

  /**
   * elapsedRealtime keeps counting during sleep and ignores wall-clock changes. Example: unlocked
   * at 500,000 ms, the deadline is 620,000 ms and access ends at that tick.
   */
  public final boolean isAdminUnlocked() {
    return adminUnlocked && SystemClock.elapsedRealtime() < adminUntilMs;
  }

  /**
   * For code 31 a successful check sets a 2 * 60_000 = 120,000 ms window. It then opens the
   * blocked list or builds the admin screen, depending on adminTarget; a cancel returns home. For
   * code 32 the pending export is taken and cleared before the result is checked, so a cancelled
   * picker discards it. "wt" truncates the destination, and a null stream counts as a failure.
   * Code 33 closes admin and reports the role decision on the settings screen.
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 31) {
      adminUnlocked = resultCode == RESULT_OK;
      adminUntilMs = adminUnlocked ? SystemClock.elapsedRealtime() + 2 * 60_000 : 0;
      if (adminUnlocked) {
        if (adminTarget.equals("blocked-list")) {
          showBlockedListScreen();
          return;
        }
        if (!isAdminUnlocked()) {
          requestAdminAccess("admin");
          return;
        }
        setupScreen("admin", "Administrar\neste teléfono", "Acceso confirmado con el bloqueo de Android. Caduca al salir o en dos minutos.");
        hintView = null;
        addCard("Estado de los avisos", SocialNotificationGuard.explanationText(this));
        addCard("Estado del filtro", ActivationActivity.describeStatus(this));
        addToggle("Revisión de texto y enlaces", "review");
        addToggle("Comparación de destinatario", "destination");
        addCard("Administración local", "Las opciones se guardan únicamente en esta instalación. Quien conozca el bloqueo del teléfono puede cambiarlas. No hay una cuenta remota de propietario.");
        addCard("Accesos de otros usuarios · pendiente de conexión", "El administrador central se está preparando por separado: altas, cancelaciones y acceso gratis por 30, 60 o 90 días, un año o sin caducidad. Esta instalación todavía no está conectada a ese servicio y no modifica licencias de otros teléfonos.");
        addButton("Borrar mis resúmenes", false, new MenuAction(this, 15));
      }
      else {
        showHomeScreen();
        toast("Acceso cancelado.");
      }
      return;
    }
    if (requestCode == 32) {
      String export = pendingExport;
      pendingExport = null;
      if (resultCode == RESULT_OK && data != null && data.getData() != null && export != null) {
        try (OutputStream stream = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (stream == null) throw new IOException();
          stream.write(export.getBytes(StandardCharsets.UTF_8));
          toast("Exportación guardada en el destino elegido.");
        } catch (Exception ignored) {
          toast("No se pudo completar la exportación. El destino puede contener un archivo incompleto.");
        }
      }
      return;
    }
    if (requestCode == 33) {
      adminUnlocked = false;
      showSettingsScreen();
      toast(resultCode == RESULT_OK
          ? "Filtrado seleccionado. Abre Números bloqueados para configurar tu lista."
          : "No se ha concedido el filtrado a Génesis.");
      return;
    }
  }

  /**
   * Shows the list only when access is still valid. Otherwise it starts the credential check aimed
   * back at the list.
   */
  public final void ensureUnlocked() {
    if (isAdminUnlocked()) {
      showBlockedListScreen();
    } else {
      requestAdminAccess("blocked-list");
    }
  }

  /**
   * With the "review" toggle off only a card is shown, so reviewInput stays null and shared text
   * has nowhere to go. Otherwise hintView points at the text below the buttons.
   */
  public final void showReviewScreen() {
    setupScreen("review", "Revisa la petición", "Pega un texto o usa Compartir → Escudo Génesis desde otra aplicación.");
    hintView = null;
    if (!getLocalFlag("review")) {
      addCard("Revisión desactivada", "Puedes habilitarla en Administrar este teléfono.");
    } else {
      reviewInput = addInput("Texto o enlace", "Escribe aquí lo que quieres revisar",
          GENESIS_TEXT_LIMIT, true);
      addButton("Pegar del portapapeles", false, new ScreenActionRunnable(this, 15));
      addButton("Revisar", true, new ScreenActionRunnable(this, 21));
      hintView = addTextView(15, SECONDARY_TEXT_COLOR, "El texto solo se usa en esta pantalla. Se borra al salir de la app.");
      addButton("Guardar resumen de esta revisión", false, new NavigationAction(this, 2));
      addTextView(13, SECONDARY_TEXT_COLOR, "El resumen no incluye el texto, enlaces ni identidades. Máximo 100 revisiones.");
    }
  }

  /**
   * A null lastSummary means no review on this screen, or one invalidated since then. The field is
   * cleared only after a successful append, so a failed save can be retried, and a saved one
   * cannot be stored twice.
   */
  public static void saveSummary(MainActivity activity) {
    JSONObject summary = activity.lastSummary;
    if (summary == null) {
      activity.toast("Primero realiza una revisión. Cambiar el texto invalida el resultado anterior.");
      return;
    }
    try {
      activity.summaryStore.appendEntry(summary);
      activity.lastSummary = null;
      activity.toast("Resumen cifrado guardado en este teléfono.");
    } catch (Exception ignored) {
      activity.toast("No se pudo guardar el resumen cifrado. No se ha guardado en texto abierto.");
    }
  }

  /**
   * Static builder working on the given activity. Both links back into review and identity help go
   * through ScreenActionRunnable.
   */
  public static void showFamilyHelpScreen(MainActivity activity) {
    activity.setupScreen("family-number", "¿Es quien\ndice ser?", "Ayuda ante un supuesto cambio de número o pérdida del móvil.");
    activity.hintView = null;
    activity.addCard("Posible suplantación", "Un número nuevo no demuestra una estafa. Si además pide dinero, códigos o actuar con prisa, detente y comprueba la petición.");
    activity.addCard("1 · Conserva el contacto anterior", "Cuelga y llama tú al número que ya tenías guardado. No lo sustituyas por el nuevo basándote solo en esa llamada. El número que aparece en pantalla también puede ser suplantado.");
    activity.addCard("2 · Si no consigues contactar", "Usa otro canal que ya conocías o consulta a una persona de confianza. Si representa a una entidad, busca su canal oficial. Que no responda no confirma ni descarta una estafa.");
    activity.addCard("3 · Una cara o una voz no bastan", "También puede haber vídeo manipulado en directo. Pedir un movimiento inesperado aporta, como mucho, una señal adicional: no convierte la petición en segura. No se exige mover brazos o cabeza para recibir ayuda.");
    activity.addButton("Comprobar con mi contacto vinculado", true, new ScreenActionRunnable(activity, 25));
    activity.addCard("Comprobación opcional", "Si ya vinculasteis Génesis y esa persona conserva acceso a su instalación, puede responder a la petición exacta. Si perdió ese teléfono, esta vía puede no estar disponible. No vincules una clave nueva enviada por el contacto sospechoso sin verificarla por otra vía.");
    activity.addButton("Revisar el mensaje que me enviaron", false, new ScreenActionRunnable(activity, 2));
    activity.addTextView(14, SECONDARY_TEXT_COLOR, "Esta ayuda se activa cuando tú la abres o compartes un texto para revisar. Génesis no escucha llamadas, no lee tu agenda ni detecta automáticamente quién dice ser el llamante. No captura ni analiza vídeo.");
  }

  /**
   * Builds exactly five checkboxes from the first five SCAM_QUESTIONS entries and hands the whole
   * array to the TaskRunnable, which reads which boxes are ticked when tapped. hintView is set so
   * the result can replace the guidance text.
   */
  public static void showCallHelpScreen(MainActivity activity) {
    activity.setupScreen("call-help", "¿Qué te están\npidiendo?", "Marca lo que está ocurriendo. La app utiliza tus respuestas; no escucha la conversación.");
    activity.hintView = null;
    CheckBox[] checks = new CheckBox[5];
    for (int i = 0; i < 5; i++) {
      CheckBox check = new CheckBox(activity);
      check.setText(GuardUtils.SCAM_QUESTIONS[i]);
      check.setTextColor(TEXT_COLOR);
      check.setTextSize(17);
      check.setPadding(0, activity.dp(14), 0, activity.dp(14));
      check.setMinHeight(activity.dp(60));
      activity.content.addView(check);
      checks[i] = check;
    }
    activity.addButton("Dime qué hacer", true, new TaskRunnable(activity, 14, checks));
    activity.hintView = activity.addTextView(16, SECONDARY_TEXT_COLOR, "Si te piden un código o mover dinero con urgencia, puedes colgar y comprobarlo por un canal conocido.");
    activity.addButton("Revisar un mensaje que me enviaron", false, new ScreenActionRunnable(activity, 2));
    activity.addButton("Dice que perdió el móvil o cambió de número", false, new ScreenActionRunnable(activity, 14));
    activity.addButton("Comprobación manual de identidad", false, new ScreenActionRunnable(activity, 16));
    activity.addTextView(13, SECONDARY_TEXT_COLOR, "Si necesitas llamar al banco, abre su app oficial o usa el teléfono de tu tarjeta. Génesis no realiza esa llamada ni cancela un pago por ti.");
  }

  /**
   * Cards are a bold title over smaller secondary body text, on the card color with 12 dp above
   * and 5 dp below.
   */
  public final void addCard(String title, String body) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(10), dp(18), dp(12));
    card.setBackground(roundedBackground(CARD_COLOR));
    TextView titleView = createTextView(19, TEXT_COLOR, title);
    titleView.setTypeface(null, Typeface.BOLD);
    card.addView(titleView);
    card.addView(createTextView(14, SECONDARY_TEXT_COLOR, body));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(12), 0, dp(5));
    content.addView(card, params);
  }

  /**
   * Converts density-independent units to pixels with rounding: at density 2.0, dp(16) is 32, and
   * at 1.5, dp(7) is 10.5, which rounds to 11.
   */
  public final int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity and delivers the
   * intent to it instead of stacking a copy. A null prefill sends no "family_code" extra.
   */
  public final void openFamily(String prefill) {
    Intent intent = new Intent(this, FamilyActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (prefill != null) intent.putExtra("family_code", prefill);
    startActivity(intent);
  }

  /**
   * Same reuse behavior as openFamily. The shared text arrives under "independent_code".
   */
  public final void openIndependent(String prefill) {
    Intent intent = new Intent(this, IndependentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (prefill != null) intent.putExtra("independent_code", prefill);
    startActivity(intent);
  }

  /**
   * When no activity handles the requested settings action, the general settings screen opens
   * instead and a toast tells the user where to look.
   */
  public final void openSettings(String action) {
    try {
      startActivity(new Intent(action));
    } catch (ActivityNotFoundException ignored) {
      startActivity(new Intent(Settings.ACTION_SETTINGS));
      toast("Abre Batería en los ajustes del teléfono.");
    }
  }

  /**
   * Accepts only a clip with exactly one text item. Anything longer than the limit is refused with
   * a toast rather than cut: 10,000 characters for the review input, 100 for any other field.
   * Example: a 150-character clip pasted into the number field is rejected.
   */
  public final void pasteClipboard(EditText input) {
    if (input == null) return;
    ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clip = manager.getPrimaryClip();
    if (clip != null && clip.getItemCount() == 1 && clip.getItemAt(0).getText() != null) {
      CharSequence pasted = clip.getItemAt(0).getText();
      int maxLength = input == reviewInput ? GENESIS_TEXT_LIMIT : 100;
      if (pasted.length() > maxLength) {
        toast("El texto supera el límite. Selecciona un fragmento más corto.");
        return;
      }
      input.setText(pasted);
    } else {
      toast("El portapapeles no contiene un único texto.");
    }
  }

  /**
   * Drops the admin window like the settings screen does. The notification channel is created
   * again before canNotifyBlocks is read. The role check is chained with && so RoleManager is
   * touched only on Android 10 or later and only when the service exists. The saved count is the
   * size of the stored tag set, hidden entries included.
   */
  public final void showPermissionsScreen() {
    adminUnlocked = false;
    adminUntilMs = 0;
    setupScreen("permissions", "Permisos\ny avisos", "Comprueba qué está activado. Tú decides qué permisos conceder.");
    hintView = null;
    GuardUtils.createBlockChannel(this);
    boolean roleSelected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && getSystemService(RoleManager.class) != null
        && CallScreeningRoles.isCallScreeningAvailable(getSystemService(RoleManager.class))
        && SystemApiHelper.isCallScreeningHeld(getSystemService(RoleManager.class));
    SharedPreferences blocks = getSharedPreferences("genesis-personal-blocks", MODE_PRIVATE);
    addCard("Filtrado de llamadas", (roleSelected ? "Génesis está seleccionado en Android." : "Génesis no está seleccionado para filtrar llamadas.")
        + "\nLista personal: " + (blocks.getBoolean("enabled", false) ? "activada" : "desactivada")
        + " · " + blocks.getStringSet("tags", Collections.emptySet()).size() + " números guardados.");
    boolean contacts = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    addCard("Contactos", contacts
        ? "Permiso concedido. Android puede entregar también llamadas de tu agenda al filtrado. Solo se rechazan coincidencias con tu lista personal activada."
        : "Falta este permiso. Android excluye del filtrado las llamadas de números guardados en tu agenda, aunque los añadas a la lista de Génesis.");
    if (!contacts) addButton("Permitir Contactos", true, new MenuAction(this, 6));
    addButton("Abrir permisos en Ajustes", false, new MenuAction(this, 7));
    boolean allowed = GuardUtils.canNotifyBlocks(this);
    addCard("Notificaciones", allowed
        ? "Avisos permitidos. Puedes enviar una notificación de prueba."
        : "Avisos desactivados. Permite las notificaciones y el canal Avisos de bloqueo para verlos.");
    if (!allowed) addButton("Permitir notificaciones", true, new MenuAction(this, 8));
    addButton("Ajustes de notificaciones", false, new MenuAction(this, 9));
    addButton("Enviar notificación de prueba", false, new MenuAction(this, 10));
    addButton("Números bloqueados", false, new MenuAction(this, 4));
    addTextView(14, SECONDARY_TEXT_COLOR, "Los avisos son opcionales: desactivarlos no impide filtrar. El permiso de Contactos tampoco activa tu lista. Las pruebas de bloqueo se hacen con llamadas de la línea móvil; no con llamadas de aplicaciones de mensajería.");
  }

}
