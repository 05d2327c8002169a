/*
 * Picks one of three ways to run a Runnable, according to its kind. Kind 0 hands it directly to an
 * ExecutorService, kind 1 wraps it in RunnableWrapper first, and any other kind posts it to a
 * handler on the main looper. The ExecutorService constructor always gives kind 1. The int
 * constructor uses the main-thread handler for 2 and a two-thread fixed pool for every other
 * value.
 */
package app.scheduling;

import wrappers.RunnableWrapper;

import android.os.Looper;

import handler.MainThreadHandler;

import threads.ThreadFactory2;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DispatchExecutor implements Executor {
    /**
     * Volatile so an instance written on one thread is visible to others.
     */
    public static volatile DispatchExecutor defaultInstance;

    public final Object target;
    public final int kind;

    public DispatchExecutor(ExecutorService executorService) {
        this.kind = 1;
        this.target = executorService;
    }

    public DispatchExecutor(int i) {
        this.kind = i;
        switch (i) {
            case 2:
                // Bound to the main looper, so posted runnables run on the UI thread.
                MainThreadHandler mainThreadHandler = new MainThreadHandler(Looper.getMainLooper());
                Looper.getMainLooper();
                this.target = mainThreadHandler;
                break;
            default:
                // Using a fixed thread pool for background tasks by default
                this.target = Executors.newFixedThreadPool(2, new ThreadFactory2(2));
                break;
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((ExecutorService) this.target).execute(runnable);
                return;
            case 1:
                RunnableWrapper wrapperRunnable = new RunnableWrapper(runnable, 0);
                ((ExecutorService) this.target).execute(wrapperRunnable);
                return;
            default:
                ((MainThreadHandler) this.target).post(runnable);
                return;
        }
    }
}
