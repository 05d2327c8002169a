/*
 * Creates daemon threads, which do not hold the JVM open. Kind 0 threads are named
 * genesis-file-prefix and threads of every other kind genesis-file-cancel.
 */
package app.guard;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {

  public final int kind;

  public DaemonThreadFactory(int kind) { this.kind = kind; }

  @Override
  public final Thread newThread(Runnable runnable) {
    switch(kind) {
      case 0 : Thread thread = new Thread(runnable, "genesis-file-prefix"); thread.setDaemon(true); return thread;
      default : Thread cancel = new Thread(runnable, "genesis-file-cancel"); cancel.setDaemon(true); return cancel;
    }
  }
}
