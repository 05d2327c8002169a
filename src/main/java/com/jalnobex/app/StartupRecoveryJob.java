package com.jalnobex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import tasks.ResultDisplayTask;

/** Runs the reconnect work for the given attempt on its own thread. */
public final class StartupRecoveryJob extends JobService {
  @Override public final boolean onStartJob(JobParameters params) {
    // A job scheduled without the extra runs as attempt 0.
    int attempt = params.getExtras().getInt("attempt", 0);
    new Thread(new ResultDisplayTask(attempt, 6, this, params), "genesis-reconnect").start();
    // True means work continues on the thread until jobFinished is called.
    return true;
  }

  /**
   * Returning false means a stopped job is not rescheduled.
   */
  @Override public final boolean onStopJob(JobParameters params) { return false; }
}
