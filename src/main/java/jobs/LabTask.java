package jobs;

import android.os.CancellationSignal;

import com.jalnobex.app.LabActivity;

import app.guard.SignatureSelfTest;
import report.CheckReport;

/**
 * Off-main-thread work of the Génesis tools, selected by kind: 5 cancels a file read (its
 * CancellationSignal), 6 runs the lab's self-tests and hands the report to LabActivity.
 */
public final class LabTask implements Runnable {
    public final int kind;
    public final Object target;

    public LabTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                ((CancellationSignal) target).cancel();
                return;
            case 6: {
                LabActivity activity = (LabActivity) target;
                CheckReport report;
                try {
                    report = SignatureSelfTest.runChecks();
                } catch (Exception error) {
                    // Cancelled (the screen closed), no key pair could be made, or a check broke
                    // outside its own guard.
                    activity.runOnUiThread(() -> activity.showFailure());
                    return;
                }
                activity.runOnUiThread(() -> activity.showReport(report));
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
