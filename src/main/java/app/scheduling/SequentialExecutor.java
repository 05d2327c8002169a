/*
 * Runs submitted tasks one at a time on a delegate Executor by queueing them and submitting one
 * shared drain task. runState and runCount, guarded by the queue's lock, record whether a drain is
 * idle, being submitted, submitted or running. A burst of execute calls while a drain is submitted
 * or running only adds to the queue, without new delegate submissions. The drain task is an
 * ActionRunnable built with this executor.
 */
package app.scheduling;

import wrappers.RunnableWrapper;

import app.actions.ActionRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class SequentialExecutor implements Executor {

    public final Executor delegate;
    public final ArrayDeque queue = new ArrayDeque();
    /**
     * Read before and after submitting the drain; if it changed in between, the state is left as
     * the other update set it.
     */
    public long runCount = 0;
    public int runState = 1;
    public final ActionRunnable drainTask = new ActionRunnable(22, this);

    public SequentialExecutor(Executor delegate) {
        delegate.getClass();
        this.delegate = delegate;
    }

    @Override
    public final void execute(Runnable runnable) {
        long currentRunCountBeforeAdd;
        RunnableWrapper wrappedTask = null;

        // A null task throws NullPointerException before any state changes.
        runnable.getClass();

        synchronized (this.queue) {
            int i = this.runState;
            if (i == 4 || i == 3) {
                // A drain is already submitted or running; just queue the task.
                this.queue.add(runnable);
                return;
            }

            // Capture run count *before* any modifications
            currentRunCountBeforeAdd = this.runCount;
            // Only a task that leads to a new submission is wrapped with RunnableWrapper mode 3;
            // tasks queued behind a submitted or running drain stay unwrapped.
            wrappedTask = new RunnableWrapper(runnable, 3);

            this.queue.add(wrappedTask);
            // State 2 marks a submission in progress, so later calls in this window still submit
            // the drain.
            this.runState = 2;
        }

        try {
            this.delegate.execute(this.drainTask);
        } catch (RuntimeException e) {
            synchronized (this.queue) {
                int i = this.runState;
                // The task is withdrawn only in states 1 or 2; in states 3 or 4, a drain may
                // already hold it.
                boolean removed = (i == 1 || i == 2) && this.queue.removeLastOccurrence(wrappedTask);

                // A rejection is swallowed only when the task could not be withdrawn from the queue.
                if (!(e instanceof RejectedExecutionException) || removed) {
                    throw e;
                }
            }
            return;
        } catch (Error e) {
            // An Error always propagates after the same withdrawal attempt.
            synchronized (this.queue) {
                int i = this.runState;
                if (i == 1 || i == 2) {
                    this.queue.removeLastOccurrence(wrappedTask);
                }
                throw e;
            }
        }

        // This read is outside the lock; the locked recheck below decides.
        if (this.runState == 2) {
            synchronized (this.queue) {
                // Mark the drain as submitted if nothing changed in the meantime.
                if (this.runCount == currentRunCountBeforeAdd && this.runState == 2) {
                    this.runState = 3;
                }
            }
        }
    }
}
