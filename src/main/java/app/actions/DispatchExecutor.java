/*
 * An Executor whose mode 0 posts each runnable to CallManager's main handler; any other mode runs
 * it at once on the calling thread.
 */
package app.actions;

import java.util.concurrent.Executor;

public final class DispatchExecutor implements Executor {
	public final int mode;

	public DispatchExecutor(int mode) {
		this.mode = mode;
	}

	@Override
	public final void execute(Runnable runnable) {
		switch (mode) {
			case 0: {
				CallManager.mainHandler.post(runnable);
				return;
			}
			default: {
				runnable.run();
				return;
			}
		}
	}
}
