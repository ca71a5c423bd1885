/*
 * Sends uncaught exceptions to a GUI host, or to the error log when no host is set.
 * installExceptionHandler stores the host and makes a new instance the default handler for all
 * threads.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Static, so every instance shares it, and the constructor that takes a host overwrites it for
   * all of them.
   */
  private static GuiHost HOST;

  public static void installExceptionHandler(final GuiHost host) {

    HOST = host;

    final Thread.UncaughtExceptionHandler instance = new ExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(instance);
    // lets the AWT event dispatch thread hand its exceptions to handle(Throwable)
    System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
  }

  public ExceptionHandler() {
  }

  public ExceptionHandler(final GuiHost host) {
    HOST = host;
  }

  @Override
  public void uncaughtException(final Thread t, final Throwable e) {
    if (HOST != null){
      HOST.handleException(e);
    } else {
      Logging.logError("uncaught exception: " + e, e, ExceptionHandler.class);
    }
  }

  public void handle(final Throwable throwable) {
    // Passes the throwable to the installed default handler when that is a different object;
    // otherwise handles it here on the current thread.
    final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    if (defaultUncaughtExceptionHandler != null && defaultUncaughtExceptionHandler != this){
      defaultUncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
    } else {
      this.uncaughtException(Thread.currentThread(), throwable);
    }
  }
}
