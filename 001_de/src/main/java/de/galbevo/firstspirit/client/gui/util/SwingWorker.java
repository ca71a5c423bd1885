package de.galbevo.firstspirit.client.gui.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * An abstract class that you subclass to perform GUI-related work
 * in a dedicated thread of an {@link ExecutorService}. The result is
 * handed to {@link #finished(Object)} on the event dispatching thread.
 */
public abstract class SwingWorker<T> {

  /**
   * Compute the value to be returned by the <code>get</code> method of the returned {@link Future}.
   */
  public abstract T construct() throws Exception;

  /**
   * Called on the event dispatching thread (not on the worker thread)
   * after the <code>construct</code> method has returned.
   */
  public abstract void finished(final T value);

  public Future<T> start() {
    return start(GuiUtil.getExecutor());
  }

  public Future<T> start(ExecutorService executor) {
    Callable<T> caller = new Callable<T>() {
      @Override
      public T call() throws Exception {
        // If construct throws, finished is never called and the exception is only visible through
        // the returned Future.
        final T value = construct();
        // finished runs later on the event dispatch thread, while call returns the value to the
        // Future right away. Future.get can therefore complete before finished has run.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            finished(value);
          }
        });
        return value;
      }
    };

    return executor.submit(caller);
  }
}
