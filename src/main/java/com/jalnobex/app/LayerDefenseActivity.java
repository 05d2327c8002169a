package com.jalnobex.app;

import android.os.Bundle;
import android.widget.TextView;

import app.guard.BaseGuardActivity;
import app.guard.FindingTracker;
import app.guard.LayerDefenseTask;
import app.guard.Stage;

/**
 * "Defensa por capas · laboratorio": a local simulation of how far one finding spreads across
 * Génesis' layers (FindingTracker). Nothing real is changed.
 */
public final class LayerDefenseActivity extends BaseGuardActivity {
    private static final String[] STAGE_NAMES = {
            "entrada", "análisis", "herramientas de IA", "credenciales", "actualizaciones", "bus de señales"
    };

    public TextView statusView;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout("Defensa por capas · laboratorio", "Simulación local: qué capas quedarían afectadas si una falla. No usa tus datos ni cambia nada.");
        addOptionButton("Texto manipulado por sí solo", false, new LayerDefenseTask(this, 1));
        addOptionButton("Credenciales expuestas", false, new LayerDefenseTask(this, 2));
        addOptionButton("Simular una corrección", true, new LayerDefenseTask(this, 3));
        statusView = addTextView("Elige una simulación.", 16);
        addOptionButton("Volver", false, new LayerDefenseTask(this, 0));
    }

    /** Records one finding in a fresh tracker and lists the layers it reaches and those left intact. */
    public final void showResult(int finding) {
        FindingTracker tracker = new FindingTracker();
        tracker.record(finding);
        StringBuilder affected = new StringBuilder();
        StringBuilder intact = new StringBuilder();
        for (Stage stage : Stage.values()) {
            StringBuilder target = tracker.stages.contains(stage) ? affected : intact;
            if (target.length() > 0) target.append(", ");
            target.append(STAGE_NAMES[stage.ordinal()]);
        }
        statusView.setText("SIMULACIÓN · hallazgo " + finding
                + "\n\nCapas afectadas: " + (affected.length() == 0 ? "ninguna" : affected)
                + "\nCapas intactas: " + (intact.length() == 0 ? "ninguna" : intact)
                + (tracker.complete ? "\n\nCompromiso total: se bloquea todo." : ""));
    }
}
