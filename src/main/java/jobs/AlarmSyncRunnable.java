package jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;

import core.EasyAlarms;

/** Resynchronises the easy alarms, then finishes whoever asked (kind 18 receiver, 19 job). */
public final class AlarmSyncRunnable implements Runnable {
    public final Context context;
    public final int kind;
    public final Object handle;

    public AlarmSyncRunnable(Context context, int kind, Object handle) {
        this.context = context;
        this.kind = kind;
        this.handle = handle;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 18:
                try {
                    EasyAlarms.sync(context);
                } finally {
                    ((BroadcastReceiver.PendingResult) handle).finish();
                }
                return;
            case 19: {
                boolean failed = false;
                try {
                    EasyAlarms.sync(context);
                } catch (RuntimeException error) {
                    failed = true;
                }
                // A failed sync asks the scheduler to retry.
                ((JobService) context).jobFinished((JobParameters) handle, failed);
                return;
            }
            default:
                return;
        }
    }
}
