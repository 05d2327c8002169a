/*
 * Builds one of three screens, chosen by the intent's "mode" extra: an incident checklist,
 * shortcuts into Android settings, or a basic check of one picked file. For the file check,
 * onActivityResult validates the picker result and cancels any earlier scan. It then hands the
 * read to the single-slot readExecutor and posts a timeout task MAX_READ_MS later on mainHandler.
 * scanGeneration and cancelSignal are the shared state that ties one scan to its tasks.
 * cancelPendingScan bumps the generation, drops posted callbacks and hands the old signal to
 * cancelExecutor; onStop and onDestroy call it.
 */
package com.jalnobex.app;

import app.actions.CheckedChangeHandler;
import app.actions.PictureInPictureCompat;
import app.guard.CallSessions;
import app.guard.DaemonThreadFactory;
import app.guard.GuardUtils;
import app.guard.InsetsConsumer;
import app.guard.RunnableClickListener;
import app.guard.SettingsLauncher;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tasks.TaskRunnable;
import tasks.ErrorDisplayTask;
import jobs.LabTask;

public final class GuardToolsActivity extends Activity {
    private static final int REQUEST_FILE = 760;
    private static final long MAX_READ_MS = 15000L;
    /**
     * Core size 0, maximum 1 and a SynchronousQueue mean at most one read runs at a time. A second
     * execute while one is running throws RejectedExecutionException through the default abort
     * policy. An idle worker ends after 10 seconds.
     */
    public static final ThreadPoolExecutor readExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new DaemonThreadFactory(0));
    /**
     * A separate single-slot pool, so a cancellation is not stuck behind a read still running on
     * readExecutor.
     */
    public static final ThreadPoolExecutor cancelExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new DaemonThreadFactory(1));

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LinearLayout contentLayout;
    public TextView statusView;
    public CancellationSignal cancelSignal;
    /**
     * Incremented by every cancelPendingScan, so each new scan captures a value different from
     * every earlier one.
     */
    public int scanGeneration;
    /**
     * While true, onStop leaves the scan and status alone, because the activity is stopped by the
     * picker covering it.
     */
    public boolean filePickerActive;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Only on Android 12 (S) and later; older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PictureInPictureCompat.hideOverlayWindows(getWindow());
        String mode = getIntent().getStringExtra("mode");
        // Any missing or unrecognised mode falls through to the file analysis screen.
        if ("incident".equals(mode)) showIncident();
        else if ("privacy".equals(mode)) showPrivacy();
        else showFileAnalysis();
    }

    private void showIncident() {
        showScreen("Si ya ha ocurrido");
        addTextView("Marca lo que compartiste o permitiste. Puedes elegir varias opciones.", 16);
        // Reads SCAM_SIGNS[0] to [5], so that array needs at least six entries.
        final CheckBox[] boxes = new CheckBox[6];
        for (int i = 0; i < 6; i++) {
            CheckBox box = new CheckBox(this);
            box.setText(GuardUtils.SCAM_SIGNS[i]);
            // Disabling state saving means checks are not restored after the activity is
            // recreated.
            box.setSaveEnabled(false);
            // Touches are dropped while another window obscures the box, so an overlay cannot tick
            // options unseen.
            box.setFilterTouchesWhenObscured(true); contentLayout.addView(box); boxes[i] = box;
        }
        // The same boxes array is handed to the task, which can read the current ticks when the
        // button is pressed.
        addButton("Ver los pasos", new TaskRunnable(this, 10, boxes));
        statusView = addTextView("No se ha enviado ningún aviso ni realizado cambios en tus cuentas.", 16);
        // Listeners are attached last, after statusView has been assigned.
        for (CheckBox box : boxes) box.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
    }

    private void showPrivacy() {
        showScreen("Revisa el dispositivo");
        addTextView("Abre los controles oficiales de Android para comprobar permisos y conexiones. Génesis no determina si una app espía ni si hay un keylogger.", 16);
        addButton("Micrófono, cámara y privacidad", new SettingsLauncher(this, 7));
        addButton("Servicios de accesibilidad", new SettingsLauncher(this, 0));
        addButton("Teclados instalados", new SettingsLauncher(this, 1));
        addButton("Aplicaciones y permisos", new SettingsLauncher(this, 2));
        addButton("Conexiones Wi-Fi", new SettingsLauncher(this, 3));
        addButton("Dispositivos Bluetooth", new SettingsLauncher(this, 4));
        addTextView("Una herramienta de accesibilidad o un teclado pueden ser legítimos. Revisa quién lo instaló y por qué antes de cambiarlo. No desactives una ayuda que necesites solo porque aparezca en la lista.", 14);
        addTextView("En la TV y el router revisa sus propias actualizaciones, cuentas y dispositivos vinculados. Estos botones no administran ni protegen automáticamente los equipos de casa.", 14);
    }

    private void showFileAnalysis() {
        showScreen("Revisión básica de archivos");
        addTextView("Elige un archivo. Génesis leerá como máximo sus primeros 64 KiB para comparar nombre y cabecera y buscar algunas señales. No es un antivirus.", 16);
        addButton("Elegir un archivo", new SettingsLauncher(this, 6));
        statusView = addTextView("Aún no has revisado ningún archivo.", 16);
        addTextView("Esta revisión no verifica si el archivo contiene malware. No se ha ejecutado, mostrado ni descomprimido. No autoriza abrirlo en otra app. Solo actúa sobre el archivo elegido; no filtra automáticamente las descargas ni los adjuntos de otras apps.", 14);
        addTextView("Se pide al selector mostrar archivos locales. Un proveedor externo podría acceder a su propia nube para entregar un archivo; Génesis no controla ese proveedor.", 14);
    }

    /**
     * Replaces the whole content view, so every addButton or addTextView after this appends to the
     * new contentLayout. Padding is 20 dp converted to pixels; for example, density 2.0 gives 40
     * px on each side.
     */
    public final void showScreen(String title) {
        ScrollView scroll = new ScrollView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        contentLayout.setPadding(padding, padding, padding, padding);
        scroll.addView(contentLayout); scroll.setOnApplyWindowInsetsListener(new InsetsConsumer(3)); setContentView(scroll);
        addTextView(title, 23);
        addButton("‹ Volver", new SettingsLauncher(this, 5));
    }

    public final void addButton(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setFilterTouchesWhenObscured(true);
        // The click goes through RunnableClickListener, not straight to the Runnable.
        button.setOnClickListener(new RunnableClickListener(action, 0));
        contentLayout.addView(button);
    }

    public final TextView addTextView(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        // Padding here is in raw pixels, not scaled by density.
        view.setPadding(0, 12, 0, 12);
        contentLayout.addView(view);
        return view;
    }

    /**
     * Tries the requested settings action, then the general settings screen. If both throw, it
     * appends a notice to the current screen instead of failing.
     */
    public final void openSettings(String action) {
        try { startActivity(new Intent(action)); }
        catch (RuntimeException ignored) {
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (RuntimeException stillIgnored) { addTextView("No se pudo abrir Ajustes. Ábrelo manualmente en Android.", 16); }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored; only REQUEST_FILE (760) is handled here.
        if (requestCode != REQUEST_FILE) return;
        filePickerActive = false;
        if (resultCode != RESULT_OK || data == null) {
            statusView.setText("Selección cancelada. Ningún archivo revisado.");
            return;
        }
        final Uri uri;
        try {
            ClipData clipData = data.getClipData();
            // count is -1 when there is no ClipData. A URI is taken from the clip only when it
            // holds exactly one item; otherwise null is passed on.
            int count = clipData == null ? -1 : clipData.getItemCount();
            Uri itemUri = count == 1 ? clipData.getItemAt(0).getUri() : null;
            // Any RuntimeException while reading the result or validating it ends the flow with a
            // message and no read.
            uri = Uri.parse(GuardUtils.validateSource(count, data.getDataString(), itemUri == null ? null : itemUri.toString()));
        } catch (RuntimeException error) {
            statusView.setText("Elige un único archivo de un origen compatible. No se ha leído ningún archivo."); return;
        }
        // Any earlier scan is invalidated before this one takes its generation and signal.
        cancelPendingScan();
        // Captured after cancelPendingScan's increment, so this scan's value is distinct from all
        // previous ones.
        final int generation = scanGeneration;
        final CancellationSignal signal = cancelSignal = new CancellationSignal();
        statusView.setText("Revisando un fragmento sin mostrar ni ejecutar el archivo…");
        final Context appContext = getApplicationContext();
        try {
            readExecutor.execute(new CallSessions(this, appContext, uri, signal, generation, 0));
        } catch (RejectedExecutionException error) { statusView.setText("Hay una lectura pendiente. Espera a que termine; no se ha revisado este archivo."); cancelSignal=null; return; }
        // The timeout task fires 15000 ms later unless cancelPendingScan removes it first.
        mainHandler.postDelayed(new ErrorDisplayTask(this, generation, 3), MAX_READ_MS);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Other stops, such as leaving the app, end the scan and reset the status text.
        if (!filePickerActive) {
            cancelPendingScan();
            if (statusView != null) statusView.setText("Revisión cerrada. Vuelve a revisar el archivo o las opciones al regresar.");
        }
    }

    @Override
    public final void onDestroy() { cancelPendingScan(); super.onDestroy(); }

    public final void cancelPendingScan() {
        // removeCallbacksAndMessages(null) clears every pending post on mainHandler, including
        // timeout tasks of earlier scans.
        scanGeneration++; mainHandler.removeCallbacksAndMessages(null);
        // The field is cleared before dispatch, so a second call cancels nothing twice.
        CancellationSignal signal = cancelSignal; cancelSignal = null;
        // If another cancellation is still running, the rejection is swallowed and this signal is
        // not cancelled.
        if (signal != null) try { cancelExecutor.execute(new LabTask(5, signal)); }
        catch (RejectedExecutionException ignored) { }
    }

}
