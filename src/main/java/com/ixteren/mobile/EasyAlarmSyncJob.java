/*
 * Runs the alarm sync on the shared alarm executor. onStartJob returns true because the work
 * continues asynchronously, and onStopJob asks for a reschedule.
 */
package com.ixteren.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

import core.EasyAlarms;

import jobs.AlarmSyncRunnable;

public final class EasyAlarmSyncJob extends JobService {
    @Override
    public final boolean onStartJob(JobParameters params) {
        EasyAlarms.executor.execute(new AlarmSyncRunnable(this, 19, params));
        return true;
    }
    @Override public final boolean onStopJob(JobParameters params) { return true; }
}
