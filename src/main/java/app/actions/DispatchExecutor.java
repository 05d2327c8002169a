package app.actions;

import java.util.concurrent.Executor;

/**
 * Mode 0 posts to CallManager's main handler; any other mode runs the task on the caller's thread.
 */
public final class DispatchExecutor implements Executor {
	public final int i;

	public DispatchExecutor(int i) {
		this.i = i;
	}

	@Override
	public final void execute(Runnable runnable) {
		switch (i) {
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
