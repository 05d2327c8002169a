/*
 * Runs each task at once on the calling thread. The index chosen at construction picks a switch
 * branch, but both branches call run directly, so DIRECT and IMMEDIATE behave the same.
 */
package app.ipc;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public static final DirectExecutor DIRECT = new DirectExecutor(0);
    public static final DirectExecutor IMMEDIATE = new DirectExecutor(1);
    public final int index;

    public DirectExecutor(int i) {
        this.index = i;
    }

    @Override
    public final void execute(Runnable task) {
        switch (this.index) {
            case 0:
                task.run();
                return;
            default:
                task.run();
        }
    }
}
