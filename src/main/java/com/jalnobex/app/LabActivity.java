package com.jalnobex.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.guard.BaseGuardActivity;
import app.guard.LabClickListener;
import report.CheckReport;

/**
 * "Probar las protecciones · datos ficticios": runs Génesis' self-tests (SignatureSelfTest) on one
 * background thread and shows each check's result.
 */
public final class LabActivity extends BaseGuardActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future<?> pendingTask;
    public String lastResult;
    public Button runButton;
    public Button copyButton;
    public TextView statusView;
    public TextView resultView;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout("Probar las protecciones", "Pruebas locales con datos ficticios: firmas, códigos caducados, cambios de destino y textos de estafa. No usa tus datos ni internet.");
        runButton = addButton("Ejecutar pruebas", true, 0);
        statusView = addTextView("Aún no se han ejecutado las pruebas.", 16);
        resultView = addTextView("", 14);
        copyButton = addButton("Copiar resultado", false, 1);
        copyButton.setEnabled(false);
        addButton("Volver", false, 2);
    }

    private Button addButton(String label, boolean primary, int mode) {
        Button button = addOptionButton(label, primary, null);
        button.setOnClickListener(new LabClickListener(this, mode));
        return button;
    }

    /** Shows the report of a finished run (main thread). */
    public final void showReport(CheckReport report) {
        if (isFinishing() || isDestroyed()) return;
        int passed = report.passedCount();
        int total = report.checks.size();
        lastResult = "Pruebas de Génesis: " + passed + " de " + total + " superadas\n" + report.format();
        statusView.setTextColor(passed == total ? 0xFF1B6E20 : 0xFF915F00);
        statusView.setText(passed == total ? "Todas las pruebas superadas (" + total + ")." : "Fallan " + (total - passed) + " de " + total + " pruebas.");
        resultView.setText(report.format());
        runButton.setEnabled(true);
        copyButton.setEnabled(true);
    }

    public final void showFailure() {
        if (isFinishing() || isDestroyed()) return;
        statusView.setText("No se pudieron completar las pruebas.");
        runButton.setEnabled(true);
    }

    @Override public final void onDestroy() {
        // Interrupts a run in progress; SignatureSelfTest stops between checks.
        executor.shutdownNow();
        super.onDestroy();
    }
}
