package tasks;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.guard.GuardUtils;

/**
 * Work handed to another thread with a number (an attempt or a generation), selected by kind. Kind
 * 5 shows a file check result (GuardToolsActivity). Kind 6 is one attempt of the startup review's
 * listener reconnect (StartupRecoveryJob).
 */
public final class ResultDisplayTask implements Runnable {
    public final int index;
    public final int kind;
    public final Object target;
    public final Object argument;

    public ResultDisplayTask(int index, int kind, Object target, Object argument) {
        this.index = index;
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                // File check result for one scan generation; an older generation is dropped.
                com.jalnobex.app.GuardToolsActivity tools = (com.jalnobex.app.GuardToolsActivity) target;
                if (tools.scanGeneration != index || tools.isFinishing()) return;
                tools.mainHandler.removeCallbacksAndMessages(null);
                tools.cancelSignal = null;
                tools.statusView.setText((String) argument);
                return;
            }
            case 6: {
                JobService job = (JobService) target;
                try {
                    GuardUtils.retryReconnect(job.getApplicationContext(), index);
                } catch (RuntimeException ignored) {
                    // A failed attempt ends the job; the startup screen keeps the last message.
                } finally {
                    job.jobFinished((JobParameters) argument, false);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
