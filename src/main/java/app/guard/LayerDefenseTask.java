/*
 * Runs lab-screen actions by mode: closing, showing result 1, showing result 3, or, for any other
 * mode, a simulated check of a proposed correction. The simulation records one finding on a fresh
 * FindingTracker and reads the revision twice under its lock. It then requires a nonzero revision,
 * matching readings and two fixed strings of 64 lowercase hex digits, and writes the outcome to
 * the status view.
 */
package app.guard;

import com.jalnobex.app.LayerDefenseActivity;

public final class LayerDefenseTask implements Runnable {

    public final LayerDefenseActivity activity;
    public final int mode;

    public LayerDefenseTask(LayerDefenseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.showResult(1);
                break;
            case 2:
                activity.showResult(3);
                break;
            default:
                FindingTracker tracker = new FindingTracker();
                // The stage this marks is decided by FindingMapper.stageOf.
                tracker.record(2);
                long boundaryBeforeAttack;
                synchronized (tracker) {
                    boundaryBeforeAttack = tracker.revision;
                }
                boolean accepted;
                synchronized (tracker) {
                    // The tracker is local to this method, so nothing changes revision between the
                    // two locked reads, and after one record both reads are 1.
                    accepted = tracker.revision != 0L && boundaryBeforeAttack == tracker.revision && "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef".matches("[a-f0-9]{64}") && "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef".matches("[a-f0-9]{64}");
                }

                // The accepted outcome still reports the proposal as not passing; only a false
                // result prints the message asking for a lab review.
                activity.statusView.setText(new StringBuilder("SIMULACIÓN · corrección incompleta\n\n").append(accepted ? "La propuesta no supera el control porque faltan pruebas de regresión." : "Resultado inesperado: revisar el laboratorio.").append("\n\nLa restricción del modelo se mantiene. No se ha aplicado ningún parche real.").toString());
                break;
        }
    }
}
