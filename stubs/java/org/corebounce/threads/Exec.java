// Stand-in for the maker's org.corebounce library: an executor that owns one daemon thread.
package org.corebounce.threads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class Exec {

  /** Run on the thread and wait for the end; any other mode queues and returns at once. */
  public static final int SYNC = 1;

  private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

  private final Thread thread;

  public Exec(final String name) {
    thread = new Thread(() -> {
      for (;;) {
        try {
          queue.take().run();
        }
        catch (final InterruptedException e) {
          return;
        }
        catch (final Throwable t) {
          t.printStackTrace();
        }
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  public Thread getThread() {
    return thread;
  }

  /** With SYNC, a RuntimeException or Error that r throws is rethrown to the caller. */
  public void schedule(final Runnable r, final int mode) {
    if (Thread.currentThread() == thread) {
      r.run();
      return;
    }
    if (mode != SYNC) {
      queue.add(r);
      return;
    }
    final FutureTask<Void> task = new FutureTask<>(r, null);
    queue.add(task);
    try {
      task.get();
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for " + thread.getName(), e);
    }
    catch (final ExecutionException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (RuntimeException) e.getCause();
    }
  }
}
