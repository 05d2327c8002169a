/*
 * Adapts a Callable to RunnableScheduledFuture for one run at a fixed wall-clock time, with
 * completion state held by a FutureHolder built through Encryptor.wrap. cancel, get, isCancelled
 * and isDone all go to that holder. run executes the callable and passes its value or exception to
 * the CompletionHandler taken from pending. Tasks order by remaining delay, and the task is never
 * periodic.
 */
package app.scheduling;

import model.Declaration;

import futures.CompletionHandler;
import futures.FutureHolder;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import util.Encryptor;

public final class DelayedFuture implements RunnableScheduledFuture {

    /**
     * Holds at most one CompletionHandler; run removes it atomically, so the callable runs at most
     * once per stored handler and not at all while the reference is empty.
     */
    public final AtomicReference pending = new AtomicReference(null);
    /**
     * An absolute time in System.currentTimeMillis terms, not a delay.
     */
    public final long runAtMillis;
    public final Callable callable;
    public final FutureHolder future;

    public DelayedFuture(Handler handler, long runAtMillis, Callable callable) {
        this.runAtMillis = runAtMillis;
        this.callable = callable;
        this.future = Encryptor.wrap(new Declaration(this, handler, callable));
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public final int compareTo(Object o) {
        Delayed delayed = (Delayed) o;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Compares remaining delays in milliseconds: with now at 4000, a task due at 5000 (delay
        // 1000) sorts before one due at 7000 (delay 3000).
        return Long.compare(getDelay(unit), delayed.getDelay(unit));
    }

    @Override
    public final Object get() throws InterruptedException {
        return this.future.delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return this.future.delegate.get(timeout, unit);
    }

    @Override
    public final long getDelay(TimeUnit unit) {
        // Turns zero or negative once runAtMillis has passed; since it uses the wall clock, a
        // clock change shifts it.
        return unit.convert(this.runAtMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public final boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.future.delegate.isDone();
    }

    @Override
    public final boolean isPeriodic() {
        return false;
    }

    @Override
    public final void run() {
        CompletionHandler handler = (CompletionHandler) this.pending.getAndSet(null);
        if (handler != null) {
            try {
                handler.complete(this.callable.call());
            } catch (Exception e) {
                // An exception from the callable goes to fail instead of escaping run.
                handler.fail(e);
            }
        }
    }
}
