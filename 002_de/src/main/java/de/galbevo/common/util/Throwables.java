package de.galbevo.common.util;

/**
 * Helpers for throwables.
 */
public final class Throwables {

  private Throwables() {
  }

  /** Hands the throwable to the uncaught exception handler of the current thread (shown or logged there). */
  public static void report(final Throwable throwable) {
    final Thread thread = Thread.currentThread();
    // Without a handler set on the thread, this goes to its thread group.
    thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
  }
}
