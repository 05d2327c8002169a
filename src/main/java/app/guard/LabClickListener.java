/*
 * Handles three lab-screen buttons by mode. Mode 0 starts a test run on the activity's executor
 * unless one is still pending, first resetting the result and disabling the run and copy buttons.
 * Mode 1 copies the last result to the clipboard, and any other mode closes the activity. The
 * activity's pendingTask Future and lastResult tie these buttons to the background LabTask.
 */
package app.guard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.jalnobex.app.LabActivity;

import java.util.concurrent.Future;

import jobs.LabTask;

public final class LabClickListener implements View.OnClickListener {

    public final LabActivity activity;
    public final int mode;

    public LabClickListener(LabActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Future future = activity.pendingTask;
                // A null or finished Future means no run is active; a click during a run does
                // nothing, so this path never submits a second LabTask while one is pending.
                if (future == null || future.isDone()) {
                    // Cleared before the run so the copy button cannot pick up output from an
                    // earlier run.
                    activity.lastResult = null;
                    activity.runButton.setEnabled(false);
                    activity.copyButton.setEnabled(false);
                    activity.resultView.setText("");
                    activity.statusView.setTextColor(-15719609);
                    activity.statusView.setText("Ejecutando pruebas con datos ficticios…");
                    LabTask task = new LabTask(6, activity);
                    activity.pendingTask = activity.executor.submit(task);
                }
                break;
            case 1:
                // Does nothing until a run has stored a result.
                if (activity.lastResult != null) {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Pruebas de Génesis", activity.lastResult));
                    Toast.makeText(activity, "Resultado copiado. Puedes pegarlo en este chat.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}
