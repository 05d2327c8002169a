/*
 * Runs a scheduled update job on its own thread named vobix-update and keeps that thread so
 * onStopJob can interrupt it.
 */
package com.ixteren.mobile;

import app.task.DispatchRunnable;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AppUpdateJobService extends JobService {
    public static final int JOB_ID;
    public Thread updateThread;

    @Override // android.app.job.JobService
    public final boolean onStartJob(final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        Thread thread = new Thread(new DispatchRunnable(this, 11, params));
        thread.setName("vobix-update");
        thread.start();
        this.updateThread = thread;
        // true tells the system the work continues after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        Thread thread = this.updateThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.updateThread = null;
        // true asks the system to reschedule the job after it was stopped.
        return true;
    }

    static {
        JOB_ID = 0;
    }
}
