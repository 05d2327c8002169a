/*
 * Builds a scrolling setup screen in code for voice wake-up, with explanatory texts, a
 * location-share checkbox, a command-language spinner and step buttons wired to listener objects.
 * onResume sets the foreground flag in VoiceWakeSettings, posts a task to the running
 * AbrazoWakeService if there is one, refreshes status and posts statusRefresher on the main
 * handler. onPause removes that runnable and clears the flag. updateStatus checks conditions in a
 * fixed order and writes one message to runtimeStatus, and a single-thread executor is kept for
 * background work until onDestroy shuts it down.
 */
package com.ixteren.mobile;

import app.ButtonClickListener;
import app.DownloadLanguageListener;
import app.LocationShareListener;
import app.StepClickListener;

import core.LanguageOption;
import core.RefreshTask;
import core.ServiceTask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import settings.VoiceWakeSettings;

import status.StatusUpdater;

import kotlin.jvm.functions.Function0;

import voice.ChatIdProvider;

public final class VoiceWakeSetupActivity extends Activity {
    public static final int INITIAL = 0;

    /**
     * Starts empty and receives the text composed by updateStatus.
     */
    public TextView runtimeStatus;
    /**
     * Only its null check matters in updateStatus, which returns while it is null, so calls made
     * before onCreate do nothing.
     */
    public TextView statusHint;
    /**
     * Bound to the main looper, so runnables posted here, including statusRefresher, run on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RefreshTask statusRefresher = new RefreshTask(7, this);
    /**
     * shutdown in onDestroy refuses new tasks but lets queued ones finish.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * When this or finishing is true, updateStatus returns without touching the views.
     */
    public boolean stopped;
    public boolean finishing;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 40, 24, 24);

        addTextView(this, root, "Abrazo por voz");
        addTextView(this, root, "Voz en pruebas: comprueba con tu familiar que la llamada y, si la eliges, la ubicación llegan con este teléfono bloqueado antes de depender de esta función.");
        addTextView(this, root, "Di «Abrazo», haz una pausa y da la orden en el idioma elegido. Español: «llamar a mi hija Juana» o «llama a Flor por videollamada». English: «call my daughter Jane» or «video call William». Usa un nombre guardado y único. En Modo Fácil solo se llama a los familiares que aparecen en ese modo.");
        addTextView(this, root, "Al activarlo, el micrófono escucha con el teléfono bloqueado y procesa el sonido en este móvil. No guarda grabaciones. Consume batería y cualquier persona cercana podría pedir una llamada. La escucha se pausa al abrir la app o durante una llamada. Puedes detenerla desde el aviso permanente.");
        runtimeStatus = addTextView(this, root, "");
        statusHint = addTextView(this, root, "");

        // Read once here and handed to the checkbox listener, so later changes are not seen by it.
        final String chatId = new ChatIdProvider(this).chatId();
        final CheckBox locationShare = new CheckBox(this);
        locationShare.setText("Si pido ayuda por voz, enviar también mi ubicación al mismo chat");
        locationShare.setTextSize(18);
        locationShare.setMinHeight(64);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not trigger it.
        locationShare.setChecked(VoiceWakeSettings.isLocationShareEnabled(this));
        locationShare.setOnCheckedChangeListener(new LocationShareListener(locationShare, this, chatId));
        root.addView(locationShare);
        addTextView(this, root, "Es un solo punto con hora y precisión. Solo se envía al contacto de la petición de ayuda; no activa seguimiento. La llamada no espera a la ubicación. Si falta permiso o conexión, el envío puede fallar.");
        addTextView(this, root, "Si dices «Abrazo, me caí», «tengo una emergencia» o «necesito ayuda», se pide una videollamada al familiar que elijas abajo. Si dices un nombre, se usa ese nombre. No se envía un diagnóstico ni se avisa automáticamente a emergencias. Una llamada solicitada no confirma que alguien conteste.");

        addButton(this, root, "Elegir familiar para pedir ayuda", new StepClickListener(this, 0));

        final Spinner languageSpinner = new Spinner(this);
        final Iterable<LanguageOption> languages = LanguageOption.OPTIONS;
        final List<String> languageLabels = new ArrayList<String>(LanguageOption.OPTIONS.size());
        for (final LanguageOption language : languages) {
            languageLabels.add(language.label);
        }
        languageSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languageLabels));
        // Preselect the saved command language; fall back to the first entry when it is not listed.
        final Iterator<LanguageOption> iterator = LanguageOption.OPTIONS.iterator();
        // Counts entries until one's code matches the saved language, so with a match on the third
        // option the index ends at 2.
        int selectedLanguage = 0;
        while (true) {
            if (!iterator.hasNext()) {
                // No entry matched, so the marker -1 makes the selection below fall back to index
                // 0.
                selectedLanguage = -1;
                break;
            }
            final String code = iterator.next().code;
            // Read again on each pass; nothing here writes it, so every pass sees the same value.
            final SharedPreferences preferences = getSharedPreferences("abrazo-voice-v1", MODE_PRIVATE);
            String savedLanguage = "es";
            // A null result keeps the default "es", so the comparison below never receives null.
            final String stored = preferences.getString("language", "es");
            if (stored != null) {
                savedLanguage = stored;
            }
            if (code.equals(savedLanguage)) {
                break;
            }
            selectedLanguage++;
        }
        languageSpinner.setSelection(selectedLanguage >= 0 ? selectedLanguage : 0);
        languageSpinner.setContentDescription("Idioma de las órdenes / Command language");
        root.addView(languageSpinner);
        // The listener gets the spinner itself rather than a fixed index.
        addButton(this, root, "Preparar idioma / Download language (31–48 MB)", new DownloadLanguageListener(this, 3, languageSpinner));

        // The step buttons share StepClickListener and differ only by the integer, 1 to 5 here,
        // with 0 used by the help-contact button above.
        addButton(this, root, "1. Preparar permisos del móvil", new StepClickListener(this, 1));
        addButton(this, root, "2. Elegir ABRAZO360 como asistente", new StepClickListener(this, 2));
        addButton(this, root, "3. Activar escucha en este teléfono", new StepClickListener(this, 3));
        addButton(this, root, "Detener escucha", new StepClickListener(this, 4));
        addTextView(this, root, "En Huawei con Android/EMUI puede ser necesario permitir que ABRAZO360 siga funcionando en Ajustes > Batería > Inicio de aplicaciones. HarmonyOS NEXT necesita una aplicación diferente. El teléfono puede retirar permisos; el estado se vuelve a comprobar.");
        addButton(this, root, "Volver", new StepClickListener(this, 5));

        // The content is taller than the screen, so the column is wrapped in a ScrollView with
        // wrap-content height to keep everything reachable.
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }

    @Override
    public final void onDestroy() {
        // Runs before super.onDestroy so no new work can be queued once teardown starts.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Drops any pending copy of statusRefresher so it does not run while the screen is hidden.
        mainHandler.removeCallbacks(statusRefresher);
        VoiceWakeSettings.appInForeground = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before the service task and status refresh so both see the app as in the foreground.
        VoiceWakeSettings.appInForeground = true;
        // The static instance is null when the service is not running, in which case nothing is
        // posted.
        final AbrazoWakeService service = AbrazoWakeService.instance;
        if (service != null) {
            // Posted to the service's own handler rather than called directly, so the task runs on
            // that handler's thread.
            service.mainHandler.post(new ServiceTask(service, 2));
        }
        StatusUpdater.update(this);
        // Paired with removeCallbacks in onPause, so each pause clears what this resume posted.
        mainHandler.post(statusRefresher);
    }

    public static final void addButton(final VoiceWakeSetupActivity context, final LinearLayout root,
                                       final String label, final Function0<?> action) {
        final Button button = new Button(context);
        button.setText(label);
        button.setMinHeight(64);
        root.addView(button);
        // The label is set before the listener, and the action only runs on click, wrapped by
        // ButtonClickListener.
        button.setOnClickListener(new ButtonClickListener(action, 2));
    }

    public static final TextView addTextView(final VoiceWakeSetupActivity context, final LinearLayout root, final String text) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(18);
        textView.setPadding(0, 12, 0, 12);
        root.addView(textView);
        // Returned so callers can keep views they update later, as with runtimeStatus and
        // statusHint.
        return textView;
    }

    public final void updateStatus() {
        if (stopped || finishing || statusHint == null) {
            return;
        }
        // Conditions are checked in priority order: permissions, then assistant selection, then
        // the enabled setting, and only then the runtime state plus help contact. For example,
        // with all three met, status "paused" and no help contact, the text is the paused message
        // followed by the missing-contact sentence.
        final String message = !VoiceWakeSettings.hasPermissions(this)
                ? "Revisa los permisos de micrófono y avisos."
                : (!VoiceWakeSettings.isAssistantSelected(this)
                ? "Falta seleccionar ABRAZO360 como asistente del teléfono."
                : (!VoiceWakeSettings.isEnabled(this)
                ? "Escucha desactivada."
                : new StringBuilder()
                .append(runtimeMessage(AbrazoWakeService.status))
                .append(VoiceWakeSettings.getHelpContact(this).isEmpty()
                        ? " Falta elegir el familiar para pedir ayuda sin decir un nombre."
                        : " Familiar de ayuda elegido.")
                .toString()));
        runtimeStatus.setText(message);
    }

    private static String runtimeMessage(final String status) {
        // Comparing from the literal side means a null status falls through to the final message
        // instead of throwing.
        if ("listening".equals(status)) {
            return "El micrófono está escuchando Abrazo.";
        }
        if ("preparing".equals(status)) {
            return "Preparando la escucha del teléfono bloqueado…";
        }
        if ("paused".equals(status)) {
            return "Escucha preparada. Se reanuda al bloquear o salir de la app, si no hay una llamada.";
        }
        // Any status other than the three known values, including null, is reported as stopped.
        return "La escucha está detenida. Pulsa Activar escucha para reintentar; ahora no responde con el teléfono bloqueado.";
    }

}
